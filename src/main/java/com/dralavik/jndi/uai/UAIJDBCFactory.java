/*
 * Supplies the initial context for the JDBCFactory base class: a UAIDirContext built from the same
 * arguments, with UAIName parsing names.
 */
package com.dralavik.jndi.uai;

import com.dralavik.jndi.JDBCFactory;
import com.dralavik.jndi.UserTransactionFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class UAIJDBCFactory extends JDBCFactory {
    protected Context getInitialContext(Hashtable env, DataSource ds, UserTransactionFactory utf) throws NamingException{
	return new UAIDirContext(env,ds,utf, new UAIName());
    }
}
