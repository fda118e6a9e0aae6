package com.dralavik.jndi.cda;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.spi.InitialContextFactory;

/**
 * Accepts only Oracle JDBC provider URLs, then hands the whole environment to CDAFactory.
 */
public class CDAOracleFactory implements InitialContextFactory {

  // ------------------------------------------------------------------------
  // class constants

  private static final String JDBC_URL_PREFIX = "jdbc:oracle:";

  // ------------------------------------------------------------------------
  // constructors

  public CDAOracleFactory() {}

  // ------------------------------------------------------------------------
  // implementing InitialContextFactory

  public Context getInitialContext(Hashtable environment)
                               throws NamingException {
    // Without an environment there is no provider URL to check.
    if (environment == null) { throw new NoInitialContextException(); }

    // check URL - this factory accepts Oracle JDBC URLs only
    //
    String url = getString(environment, Context.PROVIDER_URL);
    // The URL is missing from both the environment and the system properties.
    if (url == null) { throw new ConfigurationException(); }
    // The prefix match is case-sensitive, so "jdbc:oracle:thin:..." passes and "JDBC:ORACLE:..."
    // does not.
    if (!url.startsWith(JDBC_URL_PREFIX)) {
      throw new ConfigurationException(url);
    }

    // delegate to CDAFactory to do the actual work
    //
    return new CDAFactory().getInitialContext(environment);
  }

  // ------------------------------------------------------------------------
  // private methods

  // Check environment and system properties for a key
  private String getString(Hashtable environment, String name) {
    // An environment entry wins over a system property. A non-String value fails the cast.
    String s = (String) environment.get(name);
    if (s == null) { s = System.getProperty(name); }
    return s;
  }

}
