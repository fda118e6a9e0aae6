package com.dralavik.jndi;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;
import oracle.jdbc.pool.OracleDataSource;

/**
 * Abstract superclass of Oracle naming factories.
 * This factory can be used in conjunction with Oracle's JDBC driver
 * and uses an <code>OracleConnectionCacheImpl</code> as data source.
 */
public abstract class OracleFactory
    extends DBFactory
{

    /**
     * Property for setting the minimum number of connections
     * in the connection pool. By default it is not set, and
     * the behavior may vary.
     */
    public static final String MIN_CONNECTIONS =
        "com.dralavik.jndi.minConnections";


    /**
     * Property for setting the maximum number of connections
     * in the connection pool. By default it is not set, and
     * the behavior may vary.
     */
    public static final String MAX_CONNECTIONS =
        "com.dralavik.jndi.maxConnections";


    static {
        // Loading the class registers the driver. A failure is stored rather than thrown, so class
        // initialization succeeds and each getInitialContext call reports the failure instead.
        try {
            Class.forName( "oracle.jdbc.driver.OracleDriver" );
        } catch ( Exception except ) {
            driverException = except;
        }
    }


    /**
     * Declared after the static block but with no initializer, so the value assigned there is not
     * reset. Null means the driver class loaded.
     */
    private static Exception driverException;


    protected OracleFactory()
    {
    }


    /**
     * Returns an initial context given the properties. This method
     * checks the environment for the properties specified in this
     * class, then constructs an initial context from a connection
     * cache for the provider URL.
     */
    public Context getInitialContext( Hashtable env )
        throws NamingException
    {
        String                  url;
        String                  user;
        String                  password;
        OracleConnectionPoolDataSource dataSource;
        int                     min;
        int                     max;

        if ( env == null )
            throw new NoInitialContextException();

        // The stored driver failure is reported on every call as ConfigurationException.
        if ( driverException != null )
            throw new ConfigurationException( driverException.toString() );

        // Start off with getting the provider URL. If not specified,
        // there is no configuration.

        url = getString( env, Context.PROVIDER_URL );
        if ( url == null )
            throw new ConfigurationException();

        // User name and password are set on the data source.

        user = getString( env, Context.SECURITY_PRINCIPAL );
        password = getString( env, Context.SECURITY_CREDENTIALS );

        try {
            dataSource = new OracleConnectionPoolDataSource();
            ((OracleDataSource) dataSource).setURL( url );
            if ( user != null )
                ((OracleDataSource) dataSource).setUser( user );
            if ( password != null )
                ((OracleDataSource) dataSource).setPassword( password );
            OracleConnectionCacheImpl connCache = new OracleConnectionCacheImpl( dataSource );
            connCache.setCacheScheme( 2 );
            // With the default of -1, a limit is set only when a value of 0 or more is configured.
            // Otherwise the cache keeps its own default.
            min = getInt( env, MIN_CONNECTIONS, -1 );
            if ( min > -1 )
                connCache.setMinLimit( min );
            max = getInt( env, MAX_CONNECTIONS, -1 );
            if ( max > -1 )
                connCache.setMaxLimit( max );
            return getInitialContext( env, connCache );
        } catch ( SQLException except ) {
            // Any SQLException while setting up the pool is reported as AuthenticationException,
            // not only a credentials problem.
            NamingException failure = new AuthenticationException();
            failure.setRootCause( except );
            throw failure;
        }
    }

}
