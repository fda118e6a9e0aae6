package com.dralavik.jndi.cda;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

/**
 *
 * Factory for a CDA directory context (access to CDA)
 * when a DataSource object was obtained beforehand
 */

public class CDADataSourceFactory implements InitialContextFactory
{

    /** Magic property in the Environment Hashtable : the value is a DataSource */
    public static final String DATA_SOURCE = "com.dralavik.jndi.cda.dataSource";

    public CDADataSourceFactory()
  {
  }


  public Context getInitialContext (Hashtable env) throws NamingException
  {
    // Unlike CDADB2Factory, a null environment is reported as a configuration error.
    if (env == null)
      throw new ConfigurationException ();
    // A DataSource under DATA_SOURCE takes precedence; without one, setup falls back to CDAFactory
    // with the same environment. Any other value type throws ClassCastException.
    DataSource ds = (DataSource)env.get(DATA_SOURCE);
    if (ds!=null) {
	return new CDADirContext(env,ds);
    }
    return new CDAFactory ().getInitialContext(env);
  }
}
