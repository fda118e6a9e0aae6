package com.dralavik.jndi;

import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.DataSource;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Abstract superclass of data source naming factories.
 * This factory will work with data sources that implement
 * <code>javax.sql.DataSource</code>.
 * <p>
 * This class is configurable through the following properties.
 * <ul>
 * <li>DATA_SOURCE_URL (com.dralavik.jndi.dataSource.url):<br>
 * The URL for a JNDI object implementing the data source. By default,
 * it is "java:comp/env/jdbc/DataSource".</li>
 * <li>USER_TRANSACTION_URL (com.dralavik.jndi.userTransaction.url): The URL
 * for a JNDI object implementing the transaction manager. By
 * default, it is "java:comp/UserTransaction".</li>
 * </ul>
 */
public abstract class DataSourceFactory
    extends DBFactory
{

    /**
     * Property for fetching the data source JNDI URL.
     * By default, the URL is <code>java:comp/env/jdbc/DataSource</code>.
     */
    public static final String DATA_SOURCE_URL =
        "com.dralavik.jndi.dataSource.url";


    /**
     * Property for fetching the user transaction JNDI URL. If set,
     * the object must be found when the initial context is created.
     * By default the URL is "java:comp/UserTransaction".
     */
    public static final String USER_TRANSACTION_URL =
        "com.dralavik.jndi.userTransaction.url";


    protected DataSourceFactory()
    {
    }

    /**
     * Returns an initial context given the properties. This method
     * checks the environment for the properties specified in this
     * class, then constructs an initial context from the data
     * source and user transaction specified.
     */
    public Context getInitialContext( Hashtable env )
        throws NamingException
    {
        // get the data source JNDI object, the default for it is
        // java:comp/env/jdbc/DataSource
        DataSource dataSource;
        String dataSourceUrl;
        String userTxUrl;
        Context ctx;
        Hashtable hash;

        // the caller's environment, less this factory
        hash = new Hashtable( env );
        hash.remove( Context.INITIAL_CONTEXT_FACTORY );
        ctx = DataSourceFactory2.newDefaultContext( hash );
        try {
            dataSourceUrl = getString( env, DATA_SOURCE_URL, "java:comp/env/jdbc/DataSource" );
            dataSource = (DataSource) ctx.lookup( dataSourceUrl );
            if ( dataSource == null )
                throw new NoInitialContextException( dataSourceUrl );

            // get the transaction manager JNDI object. If a URL is
            // specified the object must exist, otherwise the default
            // URL is used
            userTxUrl = getString( env, USER_TRANSACTION_URL );
            if ( userTxUrl != null ) {
                UserTransaction txManager;

                txManager = (UserTransaction) ctx.lookup( userTxUrl );
                if ( txManager == null )
                    throw new NoInitialContextException( userTxUrl );
            } else {
                userTxUrl = "java:comp/UserTransaction";
                try {
                    ctx.lookup( userTxUrl );
                } catch ( NamingException except ) {
                    // no transaction manager: the poor man's transaction over the connection
                    return getInitialContext( env, dataSource, new PoorManTransactionFactory() );
                }
            }

            return getInitialContext( env, dataSource,
                                      new MyUserTransactionFactory( userTxUrl ) );
        } finally {
            try { ctx.close(); } catch ( NamingException except ) { }
        }
    }


    private static class MyUserTransactionFactory
        implements UserTransactionFactory
    {

        private String  url;


        MyUserTransactionFactory( String url )
        {
            this.url = url;
        }

        public UserTransaction newUserTransaction( Connection conn )
            throws SystemException
        {
            Context          ctx;
            NamingException  nmex;
            UserTransaction  txManager;

            ctx = null;
            try {
                ctx = new InitialContext();
                txManager = (UserTransaction) ctx.lookup( url );
                return txManager;
            } catch ( NamingException except ) {
                nmex = except;
            } finally {
                if ( ctx != null )
                    try { ctx.close(); } catch ( NamingException ignore ) { }
            }
            throw new SystemException( nmex.toString() );
        }

    }

}
