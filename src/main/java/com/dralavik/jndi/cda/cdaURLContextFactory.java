package com.dralavik.jndi.cda;

import com.dralavik.jndi.AbstractContext;

import java.net.URLDecoder;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

/**
 * Translate a cda://data-source#/my/searchable/object/ into a real directory context
 *
 * The context is the way to cope with access using JNDI URL.
 *
 *
 * @see CDADirContext
 */
public class cdaURLContextFactory implements ObjectFactory, CDAConstants
{

    /**
     * @param obj null, a cda:// URL String or an array of such URLs
     * @param name unused
     * @param nameCtx pointer to the naming context given by the client. Unused.
     * @param environment the hashtable that contains the user parameters for the new CDA Connection
     * @return a newly created CDA context, or the object looked up.
     */
    public Object getObjectInstance( Object obj,
				     Name name,
				     Context nameCtx,
				     Hashtable environment )
	throws Exception
    {
	// A null object gives a context that has not yet looked up any data source.
	if ( obj == null ) {
	    // a plain cda:// was requested.. don't do connection at this point, just accept it.
	    return new CDAUrlContext( environment );
	} else if ( obj instanceof String ) {
	    // a single URL looks like:
	    // cda://data-source-jndi-name#object-name
	    final CDAUrlContext ctx;
	    ctx = new CDAUrlContext( environment );
	    try {
		return ctx.lookup( (String)obj );
	    } finally {
		// The temporary URL context is always closed. The returned object comes from a separate
		// CDADirContext.
		try { ctx.close(); } catch ( NamingException ignored ) {}
	    }
	} else if ( obj instanceof String[] ) {
	    // multiple URLs
	    final String[] urls = (String[])obj;
	    // An empty array is rejected because there would be no failure to rethrow.
	    if ( urls.length == 0 ) throw new ConfigurationException();

	    final CDAUrlContext ctx;
	    ctx = new CDAUrlContext( environment );
	    NamingException caught = null;
	    try {
		// URLs are tried in order and the first success is returned. If all of them fail, the
		// first failure is rethrown.
		for ( int i=0; i<urls.length; i++ ) {
		    try { return ctx.lookup( urls[i] ); }
		    catch ( NamingException e ) { 
			if ( caught == null ) caught = e; 
		    }
		}
		throw caught;
	    } finally {
		try { ctx.close(); } catch ( NamingException ignored ) {}
	    }
	} else throw new IllegalArgumentException( obj.toString() );
    }

    /**
     * an context url cda:// is not a real directory. The lookup is performed once,
     * then the new CDAContext is responsible of itself.
     */
    private static class CDAUrlContext extends AbstractContext
    {
	CDAUrlContext( Hashtable env ) throws NamingException
	{
	    super( env );
	}

	public Object lookup(String name) throws NamingException
	{
	    debug( "lookup", name );
	    //
	    // check cda:// requirement.
	    //
	    if ( ! name.startsWith("cda://") )
		throw new InvalidNameException( name );

	    //
	    // get rid of escape codes
	    //
	    try {
		// Decoding happens before the split, so an encoded '#' also acts as the separator.
		name = URLDecoder.decode( name );
	    } catch (Exception ex) {
		throw new InvalidNameException( name );
	    }

	    //
	    // decompose cda:// into an optional datasource and an optional
	    // element name in that datasource.
	    //
	    String dataSourceName;
	    String objectName;
	    final int hash = name.indexOf( '#', "cda://".length() );
	    if ( hash >= "cda://".length() ) {
		// cda://data-source#object
		dataSourceName = name.substring( "cda://".length(), hash );
	    } else {
		// cda://
		dataSourceName = name.substring( "cda://".length() );
	    }
	    if ( dataSourceName.length() == 0 ) dataSourceName = "java:comp/jdbc/DataSource";

	    objectName = "";
	    // When there is no '#', hash is -1 and the object name stays empty.
	    if ( hash > 0 ) objectName = name.substring( hash + 1 );
	    debug("lookup", name + " -> " + dataSourceName + " " + '"' + objectName + '"');

	    //
	    // instanciate data source
	    //
	    final Context ic = new InitialContext();
	    if ( ic == null ) throw new ConfigurationException( "no initial context" );
	    final DataSource datasource;
	    try {
		datasource = (DataSource)ic.lookup( dataSourceName );
	    } catch ( ClassCastException ex ) {
		final NamingException naming = new ConfigurationException();
		naming.setRootCause( ex );
		throw naming;
	    } finally {
		try {ic.close();} catch (NamingException ignored) {}
	    }

	    //
	    // create the CDAContext using user-specified parameters
	    // (i.e. the super.getEnvironment()).
	    //
	    final Context ctx = new CDADirContext( super.getEnvironment(), datasource );
	    // An empty object name returns the new context itself, still open. Otherwise that context
	    // is closed once the entry has been looked up.
	    if ( objectName.length() == 0 ) {
		return ctx;
	    } else {
		try {
		    // A result that is not a Context is reported as a configuration error.
		    return (Context)ctx.lookup( objectName );
		} catch ( ClassCastException notGood ) {
		    final NamingException naming = new ConfigurationException();
		    naming.setRootCause( notGood );
		    throw naming;
		} finally {
		    try { ctx.close(); } catch ( NamingException ignore ) {}
		}
	    }
	}


	public Object lookup(Name name) throws NamingException
	{
	    // Only single-component names are accepted, where the component is the whole URL.
	    if ( name.size() != 1 ) throw new InvalidNameException( name.toString() );
	    return lookup( (String)name.get(0) );
	}

    }


}
