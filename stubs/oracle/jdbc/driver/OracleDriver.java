/*
 * Stand-in for Oracle's JDBC driver (no Oracle server can be had here). It accepts jdbc:oracle: URLs and hands
 * every statement on to the H2 database that the system property oracle.jdbc.h2url names (by default the
 * file database data/edx under the working folder, in H2's Oracle mode). Its connections report the product
 * name "Oracle" and the jdbc:oracle: URL, and rewrite only what H2 rejects: the {call ? := pkg.fn(...)} form,
 * REF CURSOR outs (type -10, the result set of the H2 function) and LOCK TABLE ... IN EXCLUSIVE MODE.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver
{
    /** The H2 database behind every jdbc:oracle: URL. */
    public static final String H2_URL_PROPERTY = "oracle.jdbc.h2url";
    private static final String DEFAULT_H2_URL = "jdbc:h2:./data/edx;AUTO_SERVER=TRUE;MODE=Oracle";
    private static final int ORA_CURSOR_TYPE = -10;

    static
    {
        try
        {
            DriverManager.registerDriver(new OracleDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith("jdbc:oracle:");
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        // Only user and password reach H2; any other connection property in info is dropped,
        // though Oracle's driver reads further ones.
        Properties h2 = new Properties();
        if (info != null && info.getProperty("user") != null)
            h2.setProperty("user", info.getProperty("user"));
        if (info != null && info.getProperty("password") != null)
            h2.setProperty("password", info.getProperty("password"));
        Connection real = DriverManager.getConnection(System.getProperty(H2_URL_PROPERTY, DEFAULT_H2_URL), h2);
        return (Connection) proxy(Connection.class, new ConnectionHandler(real, url));
    }

    private static Object proxy(Class type, InvocationHandler handler)
    {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class[] {type}, handler);
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable
    {
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    private static final Pattern FUNCTION_CALL = Pattern.compile("\\{\\s*call\\s+\\?\\s*:=\\s*(.*)\\}\\s*$", Pattern.DOTALL);
    private static final Pattern LOCK_TABLE = Pattern.compile("\\s*LOCK\\s+TABLE\\s+(\\S+)\\s+IN\\s+\\w+\\s+MODE\\s*", Pattern.CASE_INSENSITIVE);

    /** {call ? := f(...)} becomes {? = call f(...)}; LOCK TABLE t IN x MODE becomes a locking select. */
    static String rewrite(String sql)
    {
        Matcher m = FUNCTION_CALL.matcher(sql.trim());
        if (m.matches())
            return "{? = call " + m.group(1).trim() + "}";
        m = LOCK_TABLE.matcher(sql);
        if (m.matches())
            return "SELECT * FROM " + m.group(1) + " FOR UPDATE";
        return sql;
    }

    /** Connections: the product name and URL of Oracle, statements rewritten. */
    private static class ConnectionHandler implements InvocationHandler
    {
        private final Connection real;
        private final String url;

        ConnectionHandler(Connection real, String url)
        {
            this.real = real;
            this.url = url;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            if (name.equals("getMetaData"))
            {
                final DatabaseMetaData meta = real.getMetaData();
                return proxy(DatabaseMetaData.class, new InvocationHandler()
                {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable
                    {
                        if (m.getName().equals("getDatabaseProductName"))
                            return "Oracle";
                        if (m.getName().equals("getURL"))
                            return url;
                        return OracleDriver.invoke(meta, m, a);
                    }
                });
            }
            if (name.equals("prepareCall") && args.length == 1)
                return proxy(CallableStatement.class, new CallHandler(real, rewrite((String) args[0])));
            if (name.equals("createStatement") && (args == null || args.length == 0))
            {
                final Statement statement = real.createStatement();
                return proxy(Statement.class, new InvocationHandler()
                {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable
                    {
                        if (a != null && a.length == 1 && a[0] instanceof String && m.getName().startsWith("execute"))
                            a = new Object[] {rewrite((String) a[0])};
                        return OracleDriver.invoke(statement, m, a);
                    }
                });
            }
            if (args != null && args.length > 0 && args[0] instanceof String && name.startsWith("prepare"))
                args[0] = rewrite((String) args[0]);
            return OracleDriver.invoke(real, method, args);
        }
    }

    /**
     * Callable statements: the calls made before execution are recorded; a REF CURSOR out drops its
     * placeholder from the call, and its value is the result set of the H2 function.
     */
    private static class CallHandler implements InvocationHandler
    {
        private final Connection connection;
        private final String sql;
        private final ArrayList calls = new ArrayList();
        private int cursor = 0;
        private CallableStatement real;
        private Object cursorValue;

        CallHandler(Connection connection, String sql)
        {
            this.connection = connection;
            this.sql = sql;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            if (name.equals("registerOutParameter") && args.length >= 2 && args[0] instanceof Integer
                && ((Integer) args[1]).intValue() == ORA_CURSOR_TYPE)
            {
                cursor = ((Integer) args[0]).intValue();
                return null;
            }
            if (real == null && (name.startsWith("set") || name.equals("registerOutParameter"))
                && args != null && args.length > 0 && args[0] instanceof Integer)
            {
                calls.add(new Object[] {method, args});
                return null;
            }
            if (name.equals("close") && real == null)
                return null;
            if (name.startsWith("execute") && (args == null || args.length == 0))
            {
                real = connection.prepareCall(cursor == 0 ? sql : dropPlaceholder(sql, cursor));
                for (int i = 0; i < calls.size(); i++)
                {
                    Object[] call = (Object[]) calls.get(i);
                    Object[] callArgs = ((Object[]) call[1]).clone();
                    callArgs[0] = Integer.valueOf(index(((Integer) callArgs[0]).intValue()));
                    OracleDriver.invoke(real, (Method) call[0], callArgs);
                }
                if (cursor != 0)
                {
                    cursorValue = real.executeQuery();
                    return name.equals("execute") ? Boolean.TRUE : cursorValue;
                }
                return OracleDriver.invoke(real, method, args);
            }
            if (name.startsWith("get") && args != null && args.length > 0 && args[0] instanceof Integer)
            {
                int idx = ((Integer) args[0]).intValue();
                if (idx == cursor)
                    return cursorValue;
                args = args.clone();
                args[0] = Integer.valueOf(index(idx));
            }
            // Any other call before execution throws here, even getConnection, whereas a statement
            // from Oracle's driver answers such calls as soon as it is prepared.
            if (real == null)
                throw new SQLException(name + " before execution");
            return OracleDriver.invoke(real, method, args);
        }

        /** A parameter's index once the cursor's placeholder is dropped. */
        private int index(int idx)
        {
            return cursor != 0 && idx > cursor ? idx - 1 : idx;
        }

        /** The call without its n-th placeholder (and the comma that joined it). */
        private static String dropPlaceholder(String sql, int n)
        {
            int pos = -1;
            for (int i = 0; i < n; i++)
                pos = sql.indexOf('?', pos + 1);
            String before = sql.substring(0, pos).replaceFirst(",\\s*$", "");
            String after = sql.substring(pos + 1);
            if (before.trim().endsWith("("))
                after = after.replaceFirst("^\\s*,", "");
            return before + after;
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    /**
     * Fixed at 10.2 in this stub; Oracle's driver reports the version of its own build.
     */
    public int getMajorVersion()
    {
        return 10;
    }

    public int getMinorVersion()
    {
        return 2;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
