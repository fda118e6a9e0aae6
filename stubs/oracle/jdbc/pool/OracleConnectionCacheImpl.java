/*
 * Stand-in for Oracle's connection cache (no Oracle driver or server can be had here): a data source handing
 * out the connections of its pool data source, at most the maximum limit at a time once one is set.
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;

public class OracleConnectionCacheImpl implements DataSource
{
    private final ConnectionPoolDataSource pool;
    private int max = Integer.MAX_VALUE;
    private int open = 0;

    public OracleConnectionCacheImpl(ConnectionPoolDataSource pool) throws SQLException
    {
        this.pool = pool;
    }

    /** Connections are opened on demand, whatever the scheme. */
    public void setCacheScheme(int scheme)
    {
    }

    /** Connections are opened on demand, so none are kept open in advance. */
    public void setMinLimit(int min)
    {
    }

    public void setMaxLimit(int max)
    {
        this.max = max;
    }

    public synchronized Connection getConnection() throws SQLException
    {
        // When the limit is reached this stub throws whatever scheme was set, whereas Oracle's
        // cache under its default dynamic scheme hands out an extra connection beyond the limit.
        if (open >= max)
            throw new SQLException("connection cache full: " + max);
        final Connection real = pool.getPooledConnection().getConnection();
        open++;
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class},
            new InvocationHandler()
            {
                private boolean closed = false;

                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    if (method.getName().equals("close") && !closed)
                    {
                        closed = true;
                        synchronized (OracleConnectionCacheImpl.this)
                        {
                            open--;
                        }
                    }
                    try
                    {
                        return method.invoke(real, args);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw e.getCause();
                    }
                }
            });
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        return pool.getPooledConnection(user, password).getConnection();
    }

    public PrintWriter getLogWriter()
    {
        return null;
    }

    public void setLogWriter(PrintWriter out)
    {
    }

    public void setLoginTimeout(int seconds)
    {
    }

    /**
     * Always 0 because setLoginTimeout stores nothing, unlike Oracle's data sources, which return
     * the timeout last set.
     */
    public int getLoginTimeout()
    {
        return 0;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public Object unwrap(Class iface) throws SQLException
    {
        throw new SQLException(iface.getName());
    }

    public boolean isWrapperFor(Class iface)
    {
        return false;
    }
}
