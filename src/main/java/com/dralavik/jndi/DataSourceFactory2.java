package com.dralavik.jndi;

import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;
import javax.sql.DataSource;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Abstract superclass of data source naming factories.
 * This factory will work with data sources that implement
 * <code>javax.sql.DataSource</code>.
 */
public abstract class DataSourceFactory2
    implements InitialContextFactory
{

    /**
     * Property for fetching the data source JNDI URL.
     */
    public static final String DATA_SOURCE_URL =
        "com.dralavik.jndi.dataSource.url";


    /**
     * Property for fetching the user transaction implementation. If
     * not set, "java:comp/UserTransaction" is tried and the poor man's
     * transaction is used if it cannot be found. An empty value selects
     * the poor man's transaction, otherwise the property should point
     * to an initial context variable that identifies the
     * <code>javax.transaction.UserTransaction</code> implementation.
     */
    public static final String USER_TRANSACTION_URL =
        "com.dralavik.jndi.userTransaction.url";


    /**
     * Set while this thread creates the default initial context for a
     * lookup (newDefaultContext): that context must not be a data source
     * factory again.
     */
    private static final ThreadLocal lookingUp = new ThreadLocal();


    protected DataSourceFactory2()
    {
    }

    /**
     * Returns an initial context given the properties.
     */
    public Context getInitialContext( Hashtable env )
        throws NamingException
    {
        Hashtable        hash;
        String           urlPkgs;
        DataSource       ds;
        String           dataSourceURL;

        // Work on a copy, so the caller's environment is not modified.

        hash = new Hashtable( env );

        // Put this package first in the URL context factory packages.

        urlPkgs = getString( hash, Context.URL_PKG_PREFIXES );
        if ( urlPkgs != null && urlPkgs.length() != 0 )
            urlPkgs = "com.dralavik.jndi" + ":" + urlPkgs;
        else
            urlPkgs = "com.dralavik.jndi";
        hash.put( Context.URL_PKG_PREFIXES, urlPkgs );

        // Look up the data source by its URL, then by the provider
        // URL, and finally by the default JNDI name.

        ds = null;
        dataSourceURL = getString( hash, DATA_SOURCE_URL );
        if ( dataSourceURL == null || dataSourceURL.trim().length() == 0 )
            dataSourceURL = getString( hash, Context.PROVIDER_URL );
        if ( dataSourceURL != null ) {
            try {
                ds = (DataSource) lookupURL( hash, dataSourceURL );
            } catch ( ClassCastException except ) {
            }
        }
        if ( ds == null ) {
            dataSourceURL = "java:comp/env/jdbc/DataSource";
            ds = (DataSource) lookupURL( hash, dataSourceURL );
        }

        return getInitialContext( hash, ds );
    }


    protected Context getInitialContext( Hashtable env, DataSource ds )
        throws NamingException
    {
        String         url;
        UserTransactionFactory transactionFactory;

        transactionFactory = null;
        url = getString( env, USER_TRANSACTION_URL );
        if ( url == null ) {
            // Use the default user transaction if available,
            // otherwise fall back on the poor man's transaction.

            url = "java:comp/UserTransaction";
            try {
                transactionFactory = new MyUserTransactionFactory( env, url );
            } catch ( NamingException except ) {
                transactionFactory = new PoorManTransactionFactory();
            }
        } else if ( url.trim().length() == 0 )
            transactionFactory = new PoorManTransactionFactory();
        else {
            try {
                transactionFactory = new MyUserTransactionFactory( env, url );
            } catch ( NamingException except ) {
                NamingException failure;

                failure = new NoInitialContextException( url );
                failure.setRootCause( except );
                throw failure;
            }
        }

        return getInitialContext( env, ds, transactionFactory );
    }


    protected abstract Context getInitialContext( Hashtable env,
                                                  DataSource ds,
                                                  UserTransactionFactory txManager )
        throws NamingException;


    protected String getString( Hashtable env, String key )
    {
        return getString( env, key, null );
    }


    protected String getString( Hashtable env, String key, String def )
    {
        String value;

        value = null;
        if ( env != null )
            value = (String) env.get( key );
        if ( value == null )
            value = System.getProperty( key );
        if ( value == null )
            value = def;
        return value;
    }


    /**
     * Creates the default initial context for a lookup; it fails if that
     * context is a data source factory, which would come back here.
     */
    static Context newDefaultContext( Hashtable env )
        throws NamingException
    {
        if ( lookingUp.get() != null )
            throw new NoInitialContextException( "the default initial context is a data source factory" );
        lookingUp.set( Boolean.TRUE );
        try {
            return new InitialContext( env );
        } finally {
            lookingUp.set( null );
        }
    }


    private static Object lookupURL( Hashtable env, String url )
        throws NamingException
    {
        int      pos1;
        int      pos2;
        Context  ctx;
        Object   obj;

        pos1 = url.indexOf( ':' );
        pos2 = url.indexOf( '/' );
        ctx = null;
        if ( pos1 > 0 ) {
            if ( pos2 == -1 || pos1 < pos2 )
                ctx = NamingManager.getURLContext( url.substring( 0, pos1 ), env );
        }
        if ( ctx == null )
            ctx = newDefaultContext( null );

        try {
            obj = ctx.lookup( url );
            return obj;
        } finally {
            try {
                ctx.close();
            } catch ( OperationNotSupportedException ignore ) { }
        }
    }


    private static class MyUserTransactionFactory
        implements UserTransactionFactory
    {

        private Hashtable  environment;

        private String     url;


        MyUserTransactionFactory( Hashtable env, String url )
            throws NamingException
        {
            UserTransaction  manager;

            this.environment = env;
            this.url = url;

            try {
                manager = (UserTransaction) lookupURL( env, url );
            } catch ( ClassCastException except ) {
                NamingException nmex;
                nmex = new ConfigurationException( url );
                nmex.setRootCause( except );
                throw nmex;
            }
        }

        public UserTransaction newUserTransaction( Connection conn )
            throws SystemException
        {
            UserTransaction  txManager;

            try {
                txManager = (UserTransaction) lookupURL( environment, url );
                return txManager;
            } catch ( NamingException except ) {
                throw new SystemException( except.toString() );
            } catch ( ClassCastException except ) {
                throw new SystemException( except.toString() );
            }
        }

    }

}
