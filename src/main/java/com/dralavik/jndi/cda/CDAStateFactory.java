package com.dralavik.jndi.cda;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.StateFactory;

/**
 *
 * Translate an object to its database id representation
 * suitable to be stored in the database.
 *
 */
public class CDAStateFactory implements StateFactory
{

    /**
     *
     * Translate an object to its database id representation
     * suitable to be stored in the database.
     *
     * In this case, the given object should be an entry from the
     * database. We try to convert it to some position in the database.
     *
     * If we can't, we return null as specified by the API.
     *
     * @param obj the object to convert.. should be converted
     *        as a node in the directory
     * @param name unused.
     * @param nameCtx the CDADirContext
     */
    public Object getStateToBind( Object obj,
				  Name name,
				  Context nameCtx,
				  Hashtable environment )
	throws NamingException
    {
	CDADirContext ctxt;
	try{
	    // A context of another type yields null, so the next StateFactory can try.
	    ctxt = (CDADirContext)nameCtx;
	} catch ( ClassCastException ignored ) {
	    // we don't support it since we don't know how to bind this object.
	    // this will be passed to the next StateFactory..
	    return null;
	}
	Connection conn = null;
	try {
	    ctxt = (CDADirContext)nameCtx;
	    conn = ctxt.getConnection();
	    return absoluteName2id( ctxt, conn, obj );
	} catch ( SQLException ex ) {
	    final NamingException n = new NamingException();
	    n.setRootCause( ex );
	    throw n;
	} finally {
	    // The connection is opened for this call only and always closed. The returned Long does
	    // not depend on it.
	    if ( conn != null ) try { conn.close(); } catch ( SQLException ignored ) {}
	}
    }

    /**
     * Try to convert obj into an absolute name;
     * then, it will translate it into its id in the database.
     *
     * @param obj the object whose string form is the absolute name
     * @return an object representation of the id.
     */
    static Object absoluteName2id( CDADirContext ctxt, Connection conn, Object obj )
	throws NamingException
    {
	// A Context is resolved by its full name in the namespace. Any other object is resolved by its
	// toString(). The id is returned boxed as a Long.
	long id = ctxt.absoluteName2id( conn, obj instanceof Context ? ((Context)obj).getNameInNamespace() : obj.toString() );
	return new Long( id );
    }
}
