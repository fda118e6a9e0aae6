/*
 * Reads, adds and removes a node's attribute values held in SQL tables, using statements the
 * context returns for keys such as "get_attributes", "add_attributes" and
 * "remove_attributes.0"/".1", run over connections the context hands out. Each attribute is
 * resolved through the schema to its definition, and the definition's syntax decides the
 * conversion. getValue turns stored strings into escaped strings or, for DN syntax, into objects
 * built by CDAObjectFactory, and setValue does the reverse, unescaping strings or mapping DNs to
 * node IDs. SQL failures are rethrown as NamingException with the SQLException as root cause.
 */
package com.dralavik.jndi.cda;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.SchemaViolationException;

/**
 *
 * CDA attributes.
 */

class CDAAttributes
{
  /** The CDA context */
  private CDADirContext _ctxt;

  /** The CDA schema to provide CDA objects attribute definitions. */
  private CDASchema _schema;


  /**
   * Class tag passed with every debug message to the context.
   */
  private static final String _className = CDAAttributes.class.getName();

  /**
   * Constructs a set of attributes object.
   * @param ctxt the associated CDA context.
   * @param schema the associated schema object.
   */

  CDAAttributes (CDADirContext ctxt, CDASchema schema) throws NamingException
  {
    this._ctxt = ctxt;
    this._schema = schema;
  }


  /**
   * Gets named attributes of a CDA node.
   * @param nodeID the CDA node ID.
   * @param names the names of attributes to return. null returns all
   * attributes.
   */

  Attributes getAttributes (long nodeID, String names[]) throws NamingException
  {
      // Converts names to IDs through the schema and delegates to the ID-based overload, so its
      // filtering rules apply here too.
      return getAttributes (nodeID, this._schema.getAttributesId(names));
  }


  /**
   * Gets named attributes of a CDA node.
   * @param nodeID the CDA node ID.
   * @param attr_ids the IDs of attributes to return. null returns all
   * attributes.
   */

  Attributes getAttributes (long nodeID, long attr_ids[])
						    throws NamingException
  {
    debug ("getAttributes", Long.toString (nodeID));

    // Node ID 0 names no node and is rejected before any database work.
    if (nodeID == 0)
      throw new InvalidNameException ();
    Attributes attributes = new BasicAttributes ();
    // An empty ID array asks for nothing and returns an empty set without a query, whereas a null
    // array asks for all attributes.
    if (attr_ids != null && attr_ids.length == 0)
      return attributes;

    String get_attributes = this._ctxt.getSQLString ("get_attributes");
    debug ("getAttributes", get_attributes);

    Connection conn = null;
    PreparedStatement stmt = null;

    try
    {
      conn = this._ctxt.getConnection ();
      stmt = conn.prepareStatement (get_attributes.toString ());
      // The query's only parameter is the node ID, and each returned row carries one attribute_id
      // and attribute_value pair.
      stmt.setLong (1, nodeID);
      
      ResultSet attrs = stmt.executeQuery ();
      
      while (attrs.next())
      {
	long attr_id = attrs.getLong ("attribute_id");
	// Rows with attribute ID 0 are skipped, as are IDs not requested, and isOneOf accepts every ID
	// when attr_ids is null.
	if (attr_id == 0 || ! isOneOf (attr_ids, attr_id))
	  continue;
	AttributeDefinition attrdef = this._schema.getAttributeDefinition (attr_id);

	// The open connection is passed on because converting a DN value needs further lookups.
	Object value = getValue(this._ctxt, conn,attrs, attrdef);
	if (debug ())
	  debug ("getAttributes", attrdef.name + "=" + value);
	// Repeated rows for one attribute become values of a single multi-valued Attribute, so two
	// "member" rows give one attribute holding two values.
	Attribute attribute = attributes.get (attrdef.name);
	if (attribute == null)
	  attributes.put (attrdef.name, value);
	else
	  attribute.add (value);
      }
      attrs.close();
    }
    catch (SQLException sqle)
    {
      NamingException n = new NamingException ();
      n.setRootCause (sqle);
      throw n;
    }
    finally
    {
      // The statement is closed before the connection, and close failures are only logged so they
      // cannot hide an earlier exception.
      if (stmt != null)
	try
	{
	  stmt.close();
	}
	catch (SQLException x) { debug ("getAttributes", "[IGNORED] " + x); }
      if (conn != null)
	try
	{
	  conn.close();
	}
	catch (SQLException x) { debug ("getAttributes", "[IGNORED] " + x); }
    }
    return attributes;
  }


  /**
   * Fills attributes of a CDA node retrieved from a ResultSet.
   * @param conn the CDA connection
   * @param attrs the ResultSet, pointing to the row with the attribute
   * @param attr_ids the IDs of attributes to return. null returns all
   * attributes.
   * @param attributes the attributes to add values to
   * @return true if the ResultSet has moved on to a row of another node,
   * false if it has no more rows
   */

  boolean getAttributes(Connection conn,ResultSet attrs,long attr_ids[],
			Attributes attributes)
						    throws NamingException
  {
    debug ("getAttributes", null);
    try {
      // The caller must already have positioned the cursor on a row, and that row's node ID marks
      // the group to read.
      long nodeID = attrs.getLong ("node_id");
      do
      {
	long attr_id = attrs.getLong ("attribute_id");
	if (attr_id != 0 && isOneOf (attr_ids, attr_id))
	{
	  AttributeDefinition attrdef = this._schema.getAttributeDefinition (attr_id);
   
          Object value = getValue(this._ctxt, conn,attrs, attrdef);
	  if (debug ())
	    debug ("getAttributes", attrdef.name + "=" + value);
	  Attribute attribute = attributes.get (attrdef.name);
	  if (attribute == null)
	    attributes.put (attrdef.name, value);
	  else
	    attribute.add (value);
        }
	// Consumes consecutive rows that share the node ID, so rows must be ordered by node. For rows
	// with node IDs 5, 5, 7, both rows for 5 are read, and the method returns true with the cursor
	// left on the row for 7 for the next call. Running out of rows returns false.
	if (!attrs.next())
	  return false;
      } while (attrs.getLong("node_id")==nodeID);
      return true;
    } catch (SQLException sqle) {
      NamingException n = new NamingException ();
      n.setRootCause (sqle);
      throw n;
    }
  }


  
  /**
   * Inserts each value with one execution of a single prepared statement whose parameters are 1
   * the node ID, 2 the attribute ID and 3 the converted value.
   */
  void addAttributes (long nodeID, javax.naming.directory.Attributes attrs)
							throws NamingException
  {
    if (debug())
      debug ("addAttributes", nodeID + ": " + attrs);
	

    if (nodeID == 0)
      throw new InvalidNameException ();

    String add_attributes = this._ctxt.getSQLString ("add_attributes");
    debug ("addAttributes", add_attributes);

    Connection conn = null;
    PreparedStatement stmt = null;
    // The enumeration is obtained before the try so that the finally block can always close it.
    NamingEnumeration all = attrs.getAll ();

    try
    {
      conn = this._ctxt.getConnection ();
      stmt = conn.prepareStatement (add_attributes);
      stmt.setLong (1, nodeID);
      
      while (all.hasMore())
      {
	Attribute attribute = (Attribute) all.next();
	String attrID = attribute.getID ();
        
	// An attribute with no values is rejected here, unlike removeAttributes, where no values means
	// removing the whole attribute.
	if (attribute.size() == 0)
	  throw new InvalidAttributeValueException (attrID);
	AttributeDefinition attrdef = this._schema.getAttributeDefinition (attrID);
	stmt.setLong (2, attrdef.id);
		
	for (int i = 0; i < attribute.size(); i++)
	{
	  Object value = attribute.get (i);
	  if (value == null)
	    throw new InvalidAttributeValueException (attrID);
	  if (debug())
	    debug ("addAttributes", attrID + "=" + value);	
	  setValue(this._ctxt,conn,stmt,3,attrdef,value);
	  // Each insert must touch exactly one row. Zero rows raises a NamingException carrying the
	  // node ID, and more than one raises AttributeModificationException.
	  switch (stmt.executeUpdate())
	  {
	    case 0 :
	      throw new NamingException (Long.toString (nodeID));
	    case 1 :
	      break;
	    default :
	      throw new AttributeModificationException (attrID + "=" + value);
	  }
	}
      }
    }
    catch (SQLException sqle)
    {
      NamingException n = new NamingException ();
      n.setRootCause (sqle);
      throw n;
    }
    finally
    {
      try
      {
	all.close ();
      }
      catch (NamingException x) { debug ("addAttributes", "[IGNORED] " + x); }
      if (stmt != null)
	try
	{
	  stmt.close();
	}
	catch (SQLException x) { debug ("addAttributes", "[IGNORED] " + x); }
      if (conn != null)
	try
	{
	  conn.close();
	}
	catch (SQLException x) { debug ("addAttributes", "[IGNORED] " + x); }
    }
  }



  /**
   * Uses two statements: ".0" deletes every value of an attribute by node and attribute ID, and
   * ".1" deletes one given value, bound as parameter 3.
   */
  void removeAttributes (long nodeID, javax.naming.directory.Attributes attrs)
							throws NamingException
  {
    if (debug())
      debug ("removeAttributes", nodeID + ": " + attrs);
	

    if (nodeID == 0)
      throw new InvalidNameException ();

    String remove_attributes = this._ctxt.getSQLString ("remove_attributes.0");
    debug ("removeAttributes", remove_attributes);
	
    String remove_attributes_value = this._ctxt.getSQLString ("remove_attributes.1");
    debug ("removeAttributes", remove_attributes_value);

    Connection conn = null;
    PreparedStatement stmt1 = null;
    PreparedStatement stmt2 = null;
    NamingEnumeration all = attrs.getAll();

    try
    {
      conn = this._ctxt.getConnection ();
      stmt1 = conn.prepareStatement (remove_attributes);
      stmt1.setLong (1, nodeID);		
      
	stmt2 = conn.prepareStatement (remove_attributes_value);
	stmt2.setLong (1, nodeID);		
     
     
      while (all.hasMore())
      {
	Attribute attribute = (Attribute) all.next();
	String attrID = attribute.getID ();
	AttributeDefinition attrdef = this._schema.getAttributeDefinition (attrID);
	// An attribute given without values means removing all of its values, and otherwise each
	// listed value is deleted separately.
	if (attribute.size() == 0)
	{
	  debug ("removeAttributes", attrID);
	  stmt1.setLong (2, attrdef.id);
	  // Removing something already absent is logged rather than treated as an error.
	  if (stmt1.executeUpdate() == 0)
	    debug ("removeAttributes", "[IGNORED] " + attrID + " attribute not found");
	}
	else
	{
	  stmt2.setLong (2, attrdef.id);
	  for (int i = 0; i < attribute.size(); i++)
	  {
	    Object value = attribute.get (i);
	    if (debug())
	      debug ("removeAttributes", attrID + "=" + value);	
	    setValue(this._ctxt,conn,stmt2,3,attrdef,value);
	    if (stmt2.executeUpdate() == 0)
	      debug ("removeAttributes", "[IGNORED] " + attrID + " attribute not found");
	  }
	}
      }
    }
    catch (SQLException sqle)
    {
      NamingException n = new NamingException ();
      n.setRootCause (sqle);
      throw n;
    }
    finally
    {
      try
      {
	all.close ();
      }
      catch (NamingException x) { debug ("removeAttributes", "[IGNORED] " + x); }
      if (stmt1 != null)
	try
	{
	  stmt1.close();
	}
	catch (SQLException x) { debug ("removeAttributes", "[IGNORED] " + x); }
      if (stmt2 != null)
	try
	{
	  stmt2.close();
	}
	catch (SQLException x) { debug ("removeAttributes", "[IGNORED] " + x); }
      if (conn != null)
	try
	{
	  conn.close();
	}
	catch (SQLException x) { debug ("removeAttributes", "[IGNORED] " + x); }
    }
  }

  /**
   * Reads the attribute_value column of the current row and converts it by syntax, rejecting a
   * null value.
   */
  private Object getValue (CDADirContext ctxt,Connection conn,ResultSet row,AttributeDefinition def)
    throws SQLException,NamingException
  {
    if (def.syntax == CDAConstants.SYNTAX_STRING)
    {
      String value = row.getString ("attribute_value");
      if (value == null)
	throw new InvalidAttributeValueException ();
      return CDANameParser.escapeAttributeValue ((String) value);
    }

    if (def.syntax == CDAConstants.SYNTAX_DN)
    {
      String value  = row.getString ("attribute_value");
      if (value == null)
	throw new InvalidAttributeValueException ();
      return CDAObjectFactory.obj2ctxt (ctxt,conn,value);
    } 
    // Reached only for a syntax other than string or DN, which the AttributeDefinition constructor
    // already refuses.
    throw new SchemaViolationException ();
  }


  /**
   * Binds the value at parameter index pos in the stored form matching its syntax, rejecting null.
   */
  private void setValue (CDADirContext ctxt,Connection conn,PreparedStatement stmt,int pos,AttributeDefinition def,Object value)
      throws SQLException,NamingException
  {
    if (value == null)
      throw new InvalidAttributeValueException (def.name);
  
    if (def.syntax == CDAConstants.SYNTAX_STRING)
	  stmt.setString (pos,
			  CDANameParser.unescapeAttributeValue (value.toString ()));
    else if (def.syntax == CDAConstants.SYNTAX_DN)
	try
	{
	  // A DN value is resolved to the ID of the node it names, and that ID is bound as a string.
	  stmt.setString (pos,
			  CDAStateFactory.absoluteName2id (ctxt,conn,value).toString ());
	}
	catch (NameNotFoundException x)
	{
	  throw x;	// a DN value naming no node yet: a forward reference
	}
	catch (NamingException x)
	{
	  // Other naming failures while resolving the DN become InvalidAttributeValueException, with
	  // the original as root cause, so callers can tell them apart from the not-found case
	  // rethrown above.
	  NamingException n = new InvalidAttributeValueException ();
	  n.setRootCause (x);
	  throw n;
	}
    else
      throw new SchemaViolationException (def.name);
  }


  /**
   * A null array means no filter and accepts every ID. Otherwise a linear scan decides, so for the
   * array {3, 8}, ID 8 passes and ID 4 does not.
   */
  private static boolean isOneOf (long array[], long attr_id)
  {
    if (array == null)
      return true;
    for (int i = 0; i < array.length; i++)
      if (array[i] == attr_id)
	return true;
    return false;
  }


  /**
   * Gets the "debug" setting for this instance.
   */

  protected final boolean debug ()
  {
    // The debug flag belongs to the context, so every helper of one context shares it.
    return this._ctxt.debug();
  }


  /**
   * General utility for debugging; passes the output to the context.
   * @param method the calling method
   * @param args the arguments to mention, usually at least one for
   * the method argument
   */

  protected final void debug (String method, Object args)
  {
    // Output goes through the context, tagged with this class name and the calling method.
    this._ctxt.debug (_className, method, args);
  }
}
