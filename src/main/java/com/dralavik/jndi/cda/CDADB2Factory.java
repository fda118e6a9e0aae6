/*
 * Checks that the environment supplies a provider URL in JDBC DB2 form, then hands the environment
 * unchanged to CDAFactory to build the context. A null environment, a missing URL or a URL with a
 * different prefix each raise an exception first.
 */
package com.dralavik.jndi.cda;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.spi.InitialContextFactory;

/**
 *
 * Factory for a CDA directory context (access to CDA controlling a DB2
 * database).
 */

public class CDADB2Factory implements InitialContextFactory
{
  /** The prefix required for URL_PROVIDER (JDBC URL) */

  private final static String JDBC_URL_PREFIX = "jdbc:db2://";

  public CDADB2Factory()
  {
  }


  public Context getInitialContext (Hashtable env) throws NamingException
  {
      if (env == null)
      throw new NoInitialContextException ();
    String url = getString (env, Context.PROVIDER_URL);
    if (url == null)
      throw new ConfigurationException ();
    if (! url.startsWith (JDBC_URL_PREFIX))
      throw new ConfigurationException (url);
    return new CDAFactory ().getInitialContext(env);
  }

  /**
   * Falls back to the system property of the same name when the environment lacks the key.
   */
  private String getString (Hashtable env, String param)
  {
    String s = (String) (env.get (param));
    if (s == null)
      s = System.getProperty (param);
    return s;
  }
}
