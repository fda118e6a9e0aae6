package com.dralavik.jndi.cda;

import com.dralavik.jndi.DataSourceFactory2;
import com.dralavik.jndi.UserTransactionFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * CDA factory.
 *
 * Creates {@link com.dralavik.jndi.cda.CDADirContext CDADirContext}s
 * as initial contexts for the given DataSource.
 *
 * @see com.dralavik.jndi.cda.CDAJDBCFactory
 * @see com.dralavik.jndi.cda.CDADirContext
 */
public class CDAFactory extends DataSourceFactory2 {
	//
	// Object factory
	//

	/**
	 * Get initial context object for the given environment and DataSource.
	 *
	 * @param environment Hashtable. [IN] non-null
	 * @param dataSource DataSource object. [IN] non-null
	 * @exception javax.naming.NamingException if creation failed
	 * @see com.dralavik.jndi.cda.CDADirContext#CDADirContext
	 */
	protected Context getInitialContext(
		Hashtable environment, DataSource dataSource
	) throws NamingException {
		// Environment and DataSource are passed on unchanged; a null DataSource makes the
		// constructor throw IllegalArgumentException.
		return new CDADirContext(environment, dataSource);
	}

	/**
	 * Get initial context object for the given environment and DataSource.
	 *
	 * CDADirContext doesn't support transactions, so the
	 * UserTransactionFactory is not used.
	 *
	 * @param environment Hashtable. [IN] non-null
	 * @param dataSource DataSource object. [IN] non-null
	 * @param transaction UserTransactionFactory object. [IN]
	 * @exception javax.naming.NamingException if creation failed
	 * @see com.dralavik.jndi.cda.CDADirContext#CDADirContext
	 */
	protected Context getInitialContext(
		Hashtable environment, DataSource dataSource,
		UserTransactionFactory transaction
	) throws NamingException {
		// The transaction argument is ignored; the result equals the two-argument overload.
		return new CDADirContext(environment, dataSource);
	}
}
// End of CDAFactory
