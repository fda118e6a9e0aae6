/*
 * Creates a named in-memory H2 database in Oracle mode, loads /schema.sql into it, and binds it as
 * java:comp/env/jdbc/DataSource.
 */
package com.dralavik;

import java.io.InputStreamReader;
import java.sql.Connection;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

/**
 * An in-memory H2 database holding the schema, bound as the container's DataSource.
 */
public final class TestDatabase
{
    private TestDatabase()
    {
    }

    public static JdbcDataSource create(String name) throws Exception
    {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the database, and with it the schema, alive after the loading
        // connection closes.
        ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;MODE=Oracle");
        ds.setUser("sa");
        try (Connection con = ds.getConnection();
             InputStreamReader schema = new InputStreamReader(
                 TestDatabase.class.getResourceAsStream("/schema.sql"), "UTF-8"))
        {
            RunScript.execute(con, schema);
        }
        // rebind replaces an earlier binding, so create may run more than once.
        new InitialContext().rebind("java:comp/env/jdbc/DataSource", ds);
        return ds;
    }
}
