package com.dralavik.jndi.aai;

import com.dralavik.jndi.DataSourceFactory;
import com.dralavik.jndi.UserTransactionFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The AAIDataSourceFactory class is used to create initial directory context from an 
 * implementation of the DataSource interface. 
 * @see com.dralavik.jndi.DBDirContext
 */
public class AAIDataSourceFactory extends DataSourceFactory
{
	/**
	 * Creates an AAIDirContext with a new AAIName parser. The context casts its parser to AAIName,
	 * so it needs this type.
	 */
	protected Context getInitialContext(Hashtable env, 
			DataSource ds, UserTransactionFactory factory) throws NamingException
	{
		return new AAIDirContext(env, ds, factory, new AAIName());
	}
}
