package com.dralavik.jndi.aai;

import com.dralavik.jndi.JDBCFactory;
import com.dralavik.jndi.UserTransactionFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The AAIJDBCFactory class is used to create an initial directory 
 * context through JDBC.
 */
public class AAIJDBCFactory extends JDBCFactory
{
	/**
	 * Builds the AAI context through JDBC. AAIName is required because AAIDirContext casts its
	 * parser.
	 */
	protected Context getInitialContext(Hashtable env, 
			DataSource ds, UserTransactionFactory factory) throws NamingException
	{
		return new AAIDirContext(env, ds, factory, new AAIName());
	}
}
