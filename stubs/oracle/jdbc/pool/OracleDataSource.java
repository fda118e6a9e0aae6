/*
 * Stand-in for Oracle's data source (no Oracle driver or server can be had here): connections for its
 * jdbc:oracle: URL come from the stand-in oracle.jdbc.driver.OracleDriver, which hands them on to H2.
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.driver.OracleDriver;

public class OracleDataSource implements DataSource
{
    private String url;
    private String user;
    private String password;
    private PrintWriter logWriter;

    public OracleDataSource() throws SQLException
    {
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    public String getURL()
    {
        return url;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public Connection getConnection() throws SQLException
    {
        return getConnection(user, password);
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        Properties info = new Properties();
        if (user != null)
            info.setProperty("user", user);
        if (password != null)
            info.setProperty("password", password);
        return new OracleDriver().connect(url, info);
    }

    public PrintWriter getLogWriter()
    {
        return logWriter;
    }

    public void setLogWriter(PrintWriter out)
    {
        logWriter = out;
    }

    public void setLoginTimeout(int seconds)
    {
    }

    /**
     * Always 0 because setLoginTimeout stores nothing, unlike Oracle's data source, which returns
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
        if (iface.isInstance(this))
            return this;
        throw new SQLException(iface.getName());
    }

    public boolean isWrapperFor(Class iface)
    {
        return iface.isInstance(this);
    }
}
