package com.dralavik.jndi.cda;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.spi.InitialContextFactory;

/**
 * CDA {@link javax.naming.spi.InitialContextFactory InitialContextFactory}
 * implementation whose provider URL is a JDBC URL.
 *
 * The provider URL is taken from the environment or, if missing there,
 * from the system properties. Creation of the context is delegated to
 * {@link com.dralavik.jndi.cda.CDAFactory CDAFactory}.
 *
 * @see com.dralavik.jndi.cda.CDAFactory
 * @see com.dralavik.jndi.cda.CDADirContext
 */
public class CDAJDBCFactory implements InitialContextFactory {
	//
	// ACCESSORS
	//

	/**
	 * URL prefix for identifying that the URL is jdbc.
	 */
	private static final String JDBC_URL_PREFIX = "jdbc:";

	//
	// METHODS
	//

	//
	// InitialContextFactory implementations
	//

	/**
	 * Creates initial context for the CDA database given by the JDBC
	 * provider URL.
	 *
	 * @param environment initial context properties. [IN]
	 * @return created initial context. [OUT] non-null
	 * @exception javax.naming.NamingException on initial context creation failure
	 * @exception javax.naming.NoInitialContextException if environment is null
	 * @exception javax.naming.ConfigurationException if provider URL is not set or is not a JDBC URL
	 * @see javax.naming.spi.InitialContextFactory#getInitialContext
	 */
	public Context getInitialContext(Hashtable environment)
	throws NamingException {
		// Checked first because getString reads from the environment.
		if (environment == null) {
			throw new NoInitialContextException();
		}

		// Get URL
		String url = getString(environment, Context.PROVIDER_URL);
		if (url == null) {
			throw new ConfigurationException();
		}
		// The prefix check is case-sensitive, so a URL starting with "JDBC:" is rejected.
		if (!url.startsWith(JDBC_URL_PREFIX)) {
			throw new ConfigurationException(url);
		}

		// Use base CDAFactory to get InitialContext
		return (new CDAFactory()).getInitialContext(environment);
	}

	//
	// private methods
	//

	/**
	 * Get a property from the environment, falling back to the system properties.
	 */
	private String getString(Hashtable environment, String name) {
		// A non-String value under this key throws ClassCastException.
		String rtnval = (String)environment.get(name);
		if (rtnval == null) {
			rtnval = System.getProperty(name);
		}
		return rtnval;
	}
}
// End of CDAJDBCFactory.java
