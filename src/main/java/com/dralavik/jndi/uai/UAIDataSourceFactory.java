/*
 * Supplies the initial context for the DataSourceFactory base class: a UAIDirContext that parses
 * names with UAIName.
 */
package com.dralavik.jndi.uai;

import com.dralavik.jndi.DataSourceFactory;
import com.dralavik.jndi.UserTransactionFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class UAIDataSourceFactory extends DataSourceFactory {

    protected Context getInitialContext(Hashtable env, DataSource ds, UserTransactionFactory utf) throws NamingException{
	return new UAIDirContext(env,ds,utf, new UAIName());
    }
}
