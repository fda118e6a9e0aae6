package com.dralavik;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

/**
 * The schema in an in-memory H2 database, bound as the container's DataSource through the Oracle stand-in,
 * as the naming binds it.
 */
public final class OracleDatabase
{
    private OracleDatabase()
    {
    }

    public static DataSource create(String name) throws Exception
    {
        TestDatabase.create(name);
        // This is the same in-memory URL TestDatabase just filled, so this data source sees that
        // schema.
        System.setProperty("oracle.jdbc.h2url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;MODE=Oracle");
        OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@localhost:1521:EDX");
        ds.setUser("sa");
        ds.setPassword("");
        // Replaces the H2 data source that TestDatabase.create bound under the same name.
        new InitialContext().rebind("java:comp/env/jdbc/DataSource", ds);
        return ds;
    }
}
