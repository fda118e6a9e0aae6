/*
 * Stand-in for Oracle's connection pool data source (no Oracle driver or server can be had here): its pooled
 * connections hold connections of the stand-in OracleDataSource.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class OracleConnectionPoolDataSource extends OracleDataSource implements ConnectionPoolDataSource
{
    public OracleConnectionPoolDataSource() throws SQLException
    {
    }

    public PooledConnection getPooledConnection() throws SQLException
    {
        final Connection connection = getConnection();
        return new PooledConnection()
        {
            // Returns the physical connection, so close ends it; real JDBC pooled connections give
            // handles whose close returns it to the pool.
            public Connection getConnection() { return connection; }
            public void close() throws SQLException { connection.close(); }
            public void addConnectionEventListener(ConnectionEventListener listener) { }
            public void removeConnectionEventListener(ConnectionEventListener listener) { }
            public void addStatementEventListener(StatementEventListener listener) { }
            public void removeStatementEventListener(StatementEventListener listener) { }
        };
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException
    {
        setUser(user);
        setPassword(password);
        return getPooledConnection();
    }
}
