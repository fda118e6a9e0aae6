package com.dralavik.jndi;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.DataSource;

/**
 * Abstract superclass of JDBC naming factories.
 * Any JDBC driver registered with the driver manager for the
 * provider URL should work.
 */
public abstract class JDBCFactory
    extends DBFactory
{

    protected JDBCFactory()
    {
    }


    /**
     * Returns an initial context given the properties. This method
     * checks the environment for the provider URL and security
     * credentials, then constructs an initial context from a data
     * source for that URL.
     */
    public Context getInitialContext( Hashtable env )
        throws NamingException
    {
        String              url;
        Properties          props;
        String              user;
        String              password;
        DataSource          dataSource;
        NamingException     failure;

        // A null environment and a missing provider URL both mean there is nothing to connect to.
        if ( env == null )
            throw new NoInitialContextException();
        url = getString( env, Context.PROVIDER_URL );
        if ( url == null )
            throw new NoInitialContextException();

        // Prepare the JDBC driver properties: all the environment
        // properties are passed to the driver, together with the
        // user name and password if specified.

        props = new Properties();
        // Every environment entry is passed to the driver. The user and password set afterwards
        // override any entries with those keys.
        props.putAll( env );
        user = getString( env, Context.SECURITY_PRINCIPAL );
        if ( user != null )
            props.setProperty( "user", user );
        password = getString( env, Context.SECURITY_CREDENTIALS );
        if ( password != null )
            props.setProperty( "password", password );

        // DriverManager.getDriver throws SQLException when no registered driver accepts the URL.
        // This is reported as ConfigurationException with the cause attached.
        try {
            dataSource = new MyDataSource( url, props );
        } catch ( SQLException except ) {
            failure = new ConfigurationException();
            failure.setRootCause( except );
            throw failure;
        }

        // If using explicit username and password and they are
        // incorrect, detect this fact immediately and not just when
        // the first request is made.

        try {
            // One connection is opened and closed at once so bad credentials surface here. Any
            // SQLException, not only an authentication failure, becomes AuthenticationException.
            dataSource.getConnection().close();
        } catch ( SQLException except ) {
            failure = new AuthenticationException();
            failure.setRootCause( except );
            throw failure;
        }

        return getInitialContext( env, dataSource );
    }


    /**
     * DataSource backed directly by the driver found for the URL. Each getConnection call opens a
     * new connection, with no pooling.
     */
    public static class MyDataSource
        implements DataSource
    {

        private String     url;

        private Properties info;

        private Driver     driver;


        public MyDataSource( String url, Properties info )
            throws SQLException
        {
            this.url = url;
            this.info = info;
            this.driver = DriverManager.getDriver( url );
        }

        public Connection getConnection()
            throws SQLException
        {
            return driver.connect( url, info );
        }

        /**
         * Starts from a copy of the stored properties and overrides user and password for this
         * call only, leaving the shared info unchanged. A null user or password throws from
         * setProperty.
         */
        public Connection getConnection( String user, String password )
            throws SQLException
        {
            Properties  props;

            props = new Properties();
            props.putAll( info );
            props.setProperty( "user", user );
            props.setProperty( "password", password );
            return driver.connect( url, props );
        }

        public int getLoginTimeout()
            throws SQLException
        {
            // Login timeout and log writer are not supported. The setters ignore their argument,
            // and the getters return 0 and null.
            return 0;
        }

        public void setLoginTimeout( int seconds )
            throws SQLException
        {
        }

        public PrintWriter getLogWriter()
            throws SQLException
       {
            return null;
        }

        public void setLogWriter( PrintWriter out )
            throws SQLException
        {
        }

        public Logger getParentLogger()
            throws SQLFeatureNotSupportedException
        {
            throw new SQLFeatureNotSupportedException();
        }

        public <T> T unwrap( Class<T> iface )
            throws SQLException
        {
            // Only types this object itself implements can be unwrapped, since nothing is wrapped.
            if ( iface.isInstance( this ) )
                return iface.cast( this );
            throw new SQLException( iface.getName() );
        }

        public boolean isWrapperFor( Class<?> iface )
            throws SQLException
        {
            return iface.isInstance( this );
        }

    }

}
