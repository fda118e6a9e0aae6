/*
 * Loads the SQL statements for the cost center context through the SQLStrings base class.
 * CCDirContext, TypeNode and ValueNode then fetch each statement by key with get, for example
 * "costcentertype.insert".
 */
package com.dralavik.jndi.cc;

import com.dralavik.jndi.SQLStrings;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.NamingException;
import javax.sql.DataSource;

//--------------------------------------------------------------------------
public class CCSQLStrings extends SQLStrings {
    //--------------------------------------------------------------------------
    // Protected Functions
    //--------------------------------------------------------------------------
    protected CCSQLStrings(DataSource ds,
                           Hashtable env) throws IllegalArgumentException,
                          SQLException,
                          IOException {
        // The constructor is protected, so callers go through newInstance, which turns loading
        // failures into naming exceptions.
        super(ds, env);
    }
    //--------------------------------------------------------------------------
    // Public Functions
    //--------------------------------------------------------------------------
    public static CCSQLStrings newInstance(Hashtable env,
                                           DataSource ds) throws NamingException {
        try {
            // A SQLException or IOException from loading is wrapped in a ConfigurationException
            // with the original kept as root cause, so the CCDirContext constructor fails with a
            // NamingException. An IllegalArgumentException passes through unchanged.
            return new CCSQLStrings(ds, env);
        }catch (java.sql.SQLException sqle) {
            // throw a naming exception
            ConfigurationException ce =
                new ConfigurationException();
            ce.setRootCause(sqle);
            throw ce;
        }catch (java.io.IOException ioe) {
            ConfigurationException ce = new ConfigurationException();
            ce.setRootCause(ioe);
            throw ce;
        }
    }
    //--------------------------------------------------------------------------
}
