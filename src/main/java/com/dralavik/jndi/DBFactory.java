package com.dralavik.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

/**
 * Abstract factory for creating a root Context.  Subclasses are responsible
 * for creating the root Context of the namespace, and populating it.
 *
 * <p>A subclass implements getInitialContext(Hashtable) and may use
 * getInitialContext(Hashtable, DataSource) to create the root Context
 * with a default user transaction factory.
 *
 */

public abstract class DBFactory implements InitialContextFactory {

protected DBFactory() {}

/* ------------------------ Public Methods------------------- */

/**
 * Function called by JNDI to return InitialContext object when necessary.
 *
 * @param environment the environment
 *
 * @return the initial context
 *
 * @exception NamingException some exceptions
 */
public abstract Context getInitialContext(Hashtable environment)
    throws NamingException;

/* ------------------------ Protected Methods------------------- */

/**
 * Function providing a hook to create the root Context.
 *
 * <p>This function is not part of the JNDI spec; rather it is defined
 * to ease the implementation of custom InitialContextFactory.
 *
 * @param environment the environment
 * @param dataSource data source
 *
 * @return the initial context
 *
 * @exception NamingException some exceptions
 */
protected Context getInitialContext(Hashtable environment,
                                    DataSource dataSource)
    throws NamingException
{
    // Uses PoorManTransactionFactory when the caller supplies no user transaction factory.
    return getInitialContext(environment, dataSource,
                             new PoorManTransactionFactory());
}

/**
 * Function providing a hook to create the root Context.
 *
 * <p>This function is not part of the JNDI spec; rather it is defined
 * to ease the implementation of custom InitialContextFactory.
 *
 * @param environment the environment
 * @param dataSource data source
 * @param utFactory user transaction factory
 *
 * @return the initial context
 *
 * @exception NamingException some exceptions
 */
protected abstract Context getInitialContext(Hashtable environment,
                                             DataSource dataSource,
                                             UserTransactionFactory utFactory)
    throws NamingException;

protected String getString(Hashtable env, String name)
{
    return getString(env, name, null /* default value */);
}

/**
 * Lookup order is the environment, then the system property of the same name, then defval. A
 * non-String value in the environment throws ClassCastException. A null env skips straight to the
 * system property.
 */
protected String getString(Hashtable env, String name, String defval)
{
    String value = null;
    if (null != env)
        value = (String) env.get(name);
    if (null == value)
        value = System.getProperty(name);
    if (null == value)
        value = defval;

    return value;
}

/**
 * A missing or unparsable value yields defval. For example, "abc" or " 5" gives defval, since
 * parseInt does not trim, while "5" gives 5. Values outside the int range also give defval.
 */
protected int getInt(Hashtable env, String name, int defval)
{
    String value = getString(env, name);
    if (value == null)
        return defval;
    try {
        return Integer.parseInt(value);
    }
    catch (NumberFormatException nfe) {
        return defval;
    }
}

}
