/*
 * Turns a JNDI search, given as a string filter or as an attribute set plus a scope, into one
 * parameterized SQL query. The query is assembled from named SQL fragments held by the context,
 * its parameters are bound, and a lazy enumeration over the result set is returned. The string
 * filter form is reduced to one attribute and delegated to the Attributes form.
 * matchNameSql/setName and matchAttrSql/setAttr come in pairs: each builder emits placeholders and
 * its setter binds them in the same order, passing the next parameter index n along.
 */
package com.dralavik.jndi.cda;

import com.dralavik.jndi.ResultSetEnumeration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 *
 * This class searches a CDA directory.
 * It needs a CDASchema and CDANodes intances
 *
 *
 * @see CDASchema
 * @see CDANodes
 * @see CDAAttributes
 */
class CDASearch
{
    /**
     * @param ctxt needed to get the database connection
     * @param schema tell which AttributeDefinition is related to an Attribute.
     */
    CDASearch( CDADirContext ctxt, CDASchema schema, CDANodes nodes, CDAAttributes attributes )
	throws NamingException
    {
	// The collaborators are kept for the searcher's lifetime; the inner enumeration also reads
	// them through its owner reference.
	_ctxt = ctxt;
	_schema = schema;
	_nodes = nodes;
	_attributes = attributes;
    }

    //
    // Public API -- specific to this class
    //
   NamingEnumeration search( Name target, String filter, SearchControls controls )
	throws NamingException
    {
	// An empty filter is allowed and adds no attribute constraint; a non-empty one must be wrapped
	// in parentheses, so "(cn=x)" passes and "cn=x" is rejected.
	if ( filter.length() > 0 && (! filter.startsWith("(") || ! filter.endsWith(")")) )
	    throw new InvalidSearchFilterException( filter );

	Attributes matchingAttributes = new BasicAttributes();
	if ( filter.length() > 0 ) {
	    try {
		// Only one attribute term is supported: the text between the outer parentheses, e.g.
		// "cn=x", is parsed as one attribute, and parse failures are reported as an invalid
		// filter.
		Attribute attr = CDANameParser.parseAttribute( filter.substring(1, filter.length()-1) );
		matchingAttributes.put(attr);
	    } catch ( NamingException ex ) {
		throw new InvalidSearchFilterException( filter );
	    }
	    
	}
	return search( target, matchingAttributes, controls );
    }
    NamingEnumeration search( Name target, Attributes matchingAttributes, SearchControls controls )
	throws NamingException
    {
	// The check avoids building the message string when debugging is off.
	if ( debug() ) debug("search", target + ": " + matchingAttributes);

	//
	// Defaults values works here.
	//
	if ( controls.getReturningAttributes() == null )
	    controls.setReturningAttributes( _schema.getAllAttributesName() );

	//
	// Build the SQL request
	//

	String[] arg = new String[4];
	// Slots of the "search" template: 1 holds the name constraint, 3 the attribute constraint, 0
	// the fragment introducing any constraint, and 2 the fragment joining both.
	arg[1] = matchNameSql(target, controls);
	arg[3] = matchAttrSql(matchingAttributes);

	// A subtree search from the root with an empty filter leaves all four slots empty, giving the
	// unconstrained query.
	if ( arg[1].length() > 0 || arg[3].length() > 0 )
	    arg[0] = _ctxt.getSQLString( "search.+" );
	else
	    arg[0] = "";
	// The joining fragment is added only when both constraints exist, so no dangling connector is
	// produced.
	if ( arg[1].length() > 0 && arg[3].length() > 0 )
	    arg[2] = _ctxt.getSQLString( "search.match.+" );
	else
	    arg[2] = "";

	final String queryString = _ctxt.getSQLString( "search", arg );
	debug("search", queryString);

	Connection conn = null;
	PreparedStatement stmt = null;
	try {
	    conn = _ctxt.getConnection();
	    stmt = conn.prepareStatement( queryString.toString() );
	    // Binding must follow fragment order: the name placeholders in slot 1 precede the
	    // attribute ones in slot 3, so setName starts at index 1 and setAttr continues from the
	    // index it returns.
	    int n = setName( conn, stmt, 1, target, controls);
	    n = setAttr( conn, stmt, n, matchingAttributes );
	    // On success the connection and statement pass to the enumeration, which must close them;
	    // they are closed here only on failure.
	    return new CDASearchEnumeration( this, _ctxt.getEnvironment(),
					     conn, stmt, target, controls );
	} catch ( NamingException ex ) {
	    // Close failures are only logged so that the original exception is the one rethrown.
	    if ( stmt != null ) try { stmt.close();} catch (SQLException ign) {
		debug("search", "[IGNORED] " + ign);}
	    if ( conn != null ) try { conn.close();} catch (SQLException ign) {
		debug("search", "[IGNORED] " + ign);}
	    throw ex;
	}
	catch ( SQLException ex ) {
	    if ( stmt != null ) try { stmt.close();} catch (SQLException ign) {
		debug("search", "[IGNORED] "+ ign);}
	    if ( conn != null ) try { conn.close();} catch (SQLException ign) {
		debug("search", "[IGNORED] "+ ign);}
	    // SQL errors are wrapped with the SQLException as root cause, because search declares only
	    // NamingException.
	    final NamingException n = new NamingException();
	    n.setRootCause( ex );
	    throw n;
	}
    }


    //
    // private stuff
    //

    private String matchNameSql( Name nameMatch, SearchControls controls )
	throws NamingException
    {
	// the root constrains a subtree search to nothing; a one-level search to its children
	if ( nameMatch.isEmpty() && controls.getSearchScope() == SearchControls.SUBTREE_SCOPE ) return "";

	String ret = null;
	// Every scope uses exactly one fragment; setName binds the node id for all three scopes, plus
	// a LIKE pattern for subtree.
	switch ( controls.getSearchScope() ) {
	case SearchControls.OBJECT_SCOPE: ret = _ctxt.getSQLString( "search.object" ); break;
	case SearchControls.ONELEVEL_SCOPE: ret = _ctxt.getSQLString( "search.onelevel" ); break;
	case SearchControls.SUBTREE_SCOPE: ret = _ctxt.getSQLString( "search.subtree" ); break;
	default: throw new InvalidSearchControlsException();
	}
	return ret;
    }
    private int setName( Connection conn, PreparedStatement stmt, int n, Name nameMatch, SearchControls controls )
	throws NamingException, SQLException
    {
	// This must mirror the early return in matchNameSql, or values would be bound for placeholders
	// absent from the query.
	if ( nameMatch.isEmpty() && controls.getSearchScope() == SearchControls.SUBTREE_SCOPE ) return n;

	// The target is resolved to its node id on the same connection; a failing lookup aborts the
	// search before the enumeration exists.
	long id = _nodes.lookup( conn, nameMatch );
	stmt.setLong( n++, id );

	switch ( controls.getSearchScope() ) {
	case SearchControls.OBJECT_SCOPE: break;
	case SearchControls.ONELEVEL_SCOPE: break;
	case SearchControls.SUBTREE_SCOPE: {
	    // The bound value is "%," followed by the name with LIKE characters escaped, e.g. target
	    // a,b with nothing to escape gives %,a,b.
	    String like = new StringBuffer()
		.append("%,")
		.append(CDASQLStrings.escapeForLike(nameMatch.toString()))
		.toString();
	    stmt.setString( n++, like );
	    break;
	}
	default: throw new InvalidSearchControlsException();
	}
	return n;
    }

    private String matchAttrSql( Attributes attrsMatch )
	throws NamingException
    {
	// A null or empty set yields an empty string, which leaves slot 3 empty in search.
	if ( attrsMatch == null || attrsMatch.size() == 0 ) return "";

	final StringBuffer sql = new StringBuffer(32);
	NamingEnumeration en = null;
	try {
	    en = attrsMatch.getAll();
	    // Calling next first is possible because the set is non-empty; hasMore is tested after
	    // appending, so the connector appears only between terms.
	    while ( true ) {
		final Attribute attr = (Attribute)en.next();
		final AttributeDefinition attrDef = _schema.getAttributeDefinition( attr );

		// A valueless attribute uses "search.match.0"; setAttrValues binds only the attribute id
		// for it.
		if ( attr.size() == 0 ) sql.append( _ctxt.getSQLString("search.match.0") );
		else {
		    final String match = matchAttrSql( attr, attrDef );
		    sql.append( _ctxt.getSQLString("search.match.>0", new Object[]{match}) );
		}
		if ( en.hasMore() ) sql.append( ' ' ).append( _ctxt.getSQLString("search.match.+") ).append( ' ' );
		else break;
	    }
	} finally {
	    // The enumeration is closed even when a schema lookup or fragment lookup throws.
	    if ( en != null ) try {en.close();} catch (NamingException ign) {debug("matchAttrSql", "[IGNORED] " + ign);}
	}
	return sql.toString();
    }
    private String matchAttrSql( Attribute attr, AttributeDefinition attrDef )
	throws NamingException
    {
	String sql = null;
	// Fragment by value count: one null or "*" value gives "1.?", for which setAttrValues binds no
	// value; one wildcard value gives "1.*"; one plain value gives "1.1"; several give "1.n".
	switch ( attr.size() ) {
	// Callers reach this only with at least one value, since the empty case uses "search.match.0".
	case 0: throw new IllegalArgumentException();
	case 1: {
	    String s = (String)attr.get(0);
	    if ( s == null || "*".equals(s) ) {
		sql = _ctxt.getSQLString( "search.match.1.?" );
	    } else if ( CDASQLStrings.wildcard(s) ) {
		// DN-syntax values are bound as resolved ids in setAttrValue, so a wildcard pattern is
		// refused as an invalid filter.
		if ( attrDef.syntax == CDAConstants.SYNTAX_DN ) {
		    throw new InvalidSearchFilterException( attrDef.name + "=" + s );
		} else {
		    sql = _ctxt.getSQLString( "search.match.1.*" );
		}
	    } else sql = _ctxt.getSQLString( "search.match.1.1" );
	    break;
	}
	default: {
	    final StringBuffer inClause = new StringBuffer(32);
	    for ( int i=0; i < attr.size(); i++ ) {
		String s = (String)attr.get(i);
		// Each value in a multi-valued match must be concrete; three values produce "?, ?, ?" for
		// the IN fragment.
		if ( s == null || CDASQLStrings.wildcard(s) ) {
		    throw new InvalidSearchFilterException( attrDef.name + "=" + s );
		}
		if ( i < (attr.size() - 1) ) inClause.append( "?, " );
		else inClause.append( "?" );
	    }
	    sql = _ctxt.getSQLString( "search.match.1.n", new Object[]{inClause} );
	    break;
	}
	}
	return sql;
    }

    private int setAttr( Connection conn, PreparedStatement stmt, int n, Attributes atts )
	throws NamingException, SQLException
    {
	if ( atts == null ) return n;

	NamingEnumeration en = null;
	try {
	    en = atts.getAll();
	    while ( en.hasMore() ) {
		n = setAttrValues( conn, stmt, n, (Attribute)en.next() );
	    }
	    return n;
	} finally {
	    if ( en != null ) try {en.close();} catch (NamingException ign) {
		debug("setAttr", "[IGNORED] " + ign);}
	}
    }
    private int setAttrValues( Connection conn, PreparedStatement stmt, int n, Attribute attr )
	throws NamingException, SQLException
    {
	AttributeDefinition attrDef = _schema.getAttributeDefinition( attr );

	// The attribute id is bound before any value for every attribute, matching each match
	// fragment.
	stmt.setLong( n++, attrDef.id );
	if ( attr.size() == 1 ) {
	    String v = (String)attr.get(0);
	    // Null is treated as "*", mirroring matchAttrSql, so neither binds a value placeholder.
	    if ( v == null ) v = "*";
	    if ( CDASQLStrings.wildcard(v) ) {
		if ( "*".equals(v) ) {
                    // wildcard '*' matches any value
		} else {
		    // Wildcard values other than "*" are passed through escapeForLike before binding for
		    // the "search.match.1.*" fragment.
		    n = setAttrValue( conn, stmt, n, attrDef, CDASQLStrings.escapeForLike( v ) );
		}
	    } else {
		n = setAttrValue( conn, stmt, n, attrDef, v );
	    }
	} else if ( attr.size() > 1 ) {
	    for ( int i=0; i< attr.size(); i++ ) {
		// One binding per value in order, matching the "?" list built by matchAttrSql.
		n = setAttrValue( conn, stmt, n, attrDef, attr.get( i ) );
	    }
	}
	return n;
    }
    private int setAttrValue( Connection conn, PreparedStatement stmt, int n, AttributeDefinition attrDef, Object value )
	throws SQLException, NamingException
    {
	if ( value == null ) throw new InvalidAttributeValueException( attrDef.name );
	if ( attrDef.syntax == CDAConstants.SYNTAX_STRING ) {
	    // String-syntax values are unescaped from filter form before binding.
	    String s = CDANameParser.unescapeAttributeValue( value.toString() );
	    stmt.setString( n++, s );
	} else if ( attrDef.syntax == CDAConstants.SYNTAX_DN ) {
	    try {
		// DN-syntax values are resolved to a node id, bound as a string; resolution failure
		// becomes an invalid attribute value with its cause kept.
		Object id = CDAStateFactory.absoluteName2id( _ctxt, conn, value );
		stmt.setString( n++, id.toString() );
	    } catch ( NamingException ex ) {
		final NamingException n2 = new InvalidAttributeValueException();
		n2.setRootCause( ex );
		throw n2;
	    }
	} else {
	    // Attributes of any other syntax cannot be searched.
	    throw new SchemaViolationException( attrDef.name );
	}
	return n;
    }

    protected final boolean debug() {return _ctxt.debug();}
    protected final void debug( String method, Object o ) {
	_ctxt.debug( _className, method, o );
    }


    /**
     * Owns the result set, statement and connection handed over by search and reads rows lazily.
     */
    private static class CDASearchEnumeration extends ResultSetEnumeration
    {
	CDASearchEnumeration( CDASearch owner, Hashtable env, Connection conn, PreparedStatement stmt, Name target, SearchControls controls )
	    throws NamingException, SQLException
	{
	    super( env, conn, stmt, controls );
	    outer = owner;
	    _root = target.toString();

	    try {
		// The first row is read eagerly so _hasMore is known; an empty result closes the resources
		// at once.
		_hasMore = rs.next();
	    } catch (SQLException ex) {
		try {close(false);} catch (NamingException ign) {}
		final NamingException n = new NamingException();
		n.setRootCause( ex );
		throw n;
	    }

	    if ( !_hasMore ) {
		try {close(false);} catch (NamingException ign) {}
		return;
	    }
	    // Ids of the returning attributes are resolved only when there is at least one row.
	    _attrIds = owner._schema.getAttributesId( controls.getReturningAttributes() );
	}
	
	protected Object fetchNext() throws NamingException, SQLException, NoSuchElementException {
	    if ( !_hasMore ) throw new NoSuchElementException();
	    final String name = rs.getString( "node_dn" );
	    // The entry's full DN is made relative to the search target for the result name.
	    final String result = outer._ctxt.relativeName( _root, name );
	    final BasicAttributes allAttrs = new BasicAttributes();
	    // Its boolean result becomes _hasMore, so it decides whether another entry follows.
	    _hasMore = outer._attributes.getAttributes( conn, rs, _attrIds, allAttrs );

	    // A context object is built only when the controls ask for returned objects.
	    final CDADirContext obj = searchControls.getReturningObjFlag()?
		new CDADirContext( outer._ctxt, CDANameParser.parseName( name ) ):
		null;

	    return new SearchResult( result, searchResultClassName, obj, allAttrs );
	}

	private CDASearch outer;
	private String _root;
	private boolean _hasMore;
	private long[] _attrIds;
    }



    private CDADirContext _ctxt;
    private CDASchema _schema;
    private CDANodes _nodes;
    private CDAAttributes _attributes;

    private final static String searchResultClassName;
    private final static String _className;
    static {
	// Every SearchResult reports the CDADirContext class name as its class name.
	searchResultClassName = CDADirContext.class.getName();
	_className = CDASearch.class.getName();
    }
}
