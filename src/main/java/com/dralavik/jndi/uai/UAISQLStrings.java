/*
 * Loads the user directory's SQL text from a data source and environment through the SQLStrings
 * base class. newInstance turns the constructor's SQLException or IOException into a
 * ConfigurationException that keeps the original as its root cause, so callers see only
 * NamingException.
 */
package com.dralavik.jndi.uai;

import com.dralavik.jndi.SQLStrings;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class UAISQLStrings extends com.dralavik.jndi.SQLStrings {
    public static UAISQLStrings newInstance(Hashtable env, DataSource ds) throws NamingException {
	try {
	    return new UAISQLStrings(ds,env);
	} catch ( SQLException sqle ) {
	    NamingException ex = new ConfigurationException();
	    ex.setRootCause(sqle);
	    throw ex;
	} catch ( IOException e ) {
	    NamingException ex = new ConfigurationException();
	    ex.setRootCause(e);
	    throw ex;
	}		
    }

    public UAISQLStrings(DataSource ds,Hashtable env) throws IllegalArgumentException,
							     SQLException,
							     IOException {

	super(ds,env);
    }
}
