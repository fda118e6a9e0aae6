/*
 * The set-up defines four Java-bodied aliases in a test_pkg schema of the sproc database. users_of
 * returns the users registered in a context, ordered by id. context_of returns one user's context
 * or throws an SQLException with state 02000 and code 1403. register inserts a user, and echo_int
 * returns its integer argument as text. Calls maps call names to the call strings for these
 * aliases, and the tests pass Calls and a name to StoredProcManager. Users registered through it
 * are read back by function calls, block fetches, a dynamic call string, raw SQL and PrepStmtMgr's
 * named statements.
 */
package com.dralavik.sql.sproc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavik.OracleDatabase;
import com.dralavik.sql.prepstmt.PrepStmtMgr;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stored procedures, functions, block fetches and commands on the Oracle stand-in. */
class StoredProcManagerTest
{
    private static DataSource ds;

    /** Call strings of the Oracle forms, as the services write theirs. */
    static class Calls implements CallStringMgr
    {
        /**
         * Only type 1 has calls, and any other type yields null. In the function forms, the first
         * ? receives the result. In USERS_OF_DYN, # is filled from the strings passed to
         * executeBlockFetchDyn instead of being bound.
         */
        public Hashtable getHashtable(int type)
        {
            if (type != 1)
                return null;
            Hashtable calls = new Hashtable();
            calls.put("USERS_OF", "{call test_pkg.users_of(?, ?)}");
            calls.put("CONTEXT_OF", "{call ? := test_pkg.context_of(?)}");
            calls.put("REGISTER", "{call test_pkg.register(?, ?)}");
            calls.put("USERS_OF_DYN", "{call test_pkg.users_of(#, ?)}");
            calls.put("ECHO_INT", "{call ? := test_pkg.echo_int(?)}");
            return calls;
        }
    }

    @BeforeAll
    static void database() throws Exception
    {
        ds = OracleDatabase.create("sproc");
        try (Connection con = ds.getConnection(); Statement st = con.createStatement())
        {
            st.execute("create schema if not exists test_pkg");
            // The order by user_id fixes the row order of the block fetch, ann before bea.
            st.execute("create alias test_pkg.users_of as $$ java.sql.ResultSet f(java.sql.Connection c, String ctx)"
                + " throws java.sql.SQLException { java.sql.PreparedStatement ps = c.prepareStatement("
                + "\"select user_id, assigned_ctx from users where registered_ctx = ? order by user_id\");"
                + " ps.setString(1, ctx); return ps.executeQuery(); } $$");
            // When no row is found, this raises the ORA-01403 error with code 1403, which
            // executeFunc is expected to turn into NoDataFoundException.
            st.execute("create alias test_pkg.context_of as $$ String f(java.sql.Connection c, String id)"
                + " throws java.sql.SQLException { java.sql.PreparedStatement ps = c.prepareStatement("
                + "\"select registered_ctx from users where user_id = ?\"); ps.setString(1, id);"
                + " java.sql.ResultSet rs = ps.executeQuery(); if (!rs.next()) throw new java.sql.SQLException("
                + "\"ORA-01403: no data found\", \"02000\", 1403); return rs.getString(1); } $$");
            st.execute("create alias test_pkg.register as $$ void f(java.sql.Connection c, String id, String ctx)"
                + " throws java.sql.SQLException { java.sql.PreparedStatement ps = c.prepareStatement("
                + "\"insert into users (user_id, registered_ctx) values (?, ?)\"); ps.setString(1, id);"
                + " ps.setString(2, ctx); ps.executeUpdate(); } $$");
            // The Integer parameter can receive null, and String.valueOf then returns "null"; the
            // NULL-sentinel check depends on this.
            st.execute("create alias test_pkg.echo_int as $$ String f(Integer i) { return String.valueOf(i); } $$");
        }
    }

    /**
     * A VARCHAR input named "in". Its counterpart out() has no value, and its value is filled from
     * the results.
     */
    private static SqlParamObject in(String value)
    {
        return new SqlParamObject("in", Types.VARCHAR, value);
    }

    private static SqlParamObject out()
    {
        return new SqlParamObject("out", Types.VARCHAR, null);
    }

    @Test
    void proceduresFunctionsBlockFetchesAndCommands() throws Exception
    {
        StoredProcManager sproc = new StoredProcManager(false);
        try
        {
            // Procedure calls pass null for outputs. Three users are registered: ann and bea in
            // ou=Sales, cid in ou=Other.
            sproc.executeProc(new Calls(), "REGISTER", new SqlParamObject[] {in("ann"), in("ou=Sales")}, null);
            sproc.executeProc(new Calls(), "REGISTER", new SqlParamObject[] {in("bea"), in("ou=Sales")}, null);
            sproc.executeProc(new Calls(), "REGISTER", new SqlParamObject[] {in("cid"), in("ou=Other")}, null);

            // The returned array follows the order of the outputs passed in, so ctx[0] is the
            // function's result.
            SqlParamObject[] ctx = sproc.executeFunc(new Calls(), "CONTEXT_OF", new SqlParamObject[] {in("bea")},
                                                     new SqlParamObject[] {out()});
            assertEquals("ou=Sales", ctx[0].value);

            // Returns one array per result row, shaped like the two outputs (user_id,
            // assigned_ctx). cid is left out, being registered in ou=Other.
            SqlParamObject[][] rows = sproc.executeBlockFetch(new Calls(), "USERS_OF",
                new SqlParamObject[] {in("ou=Sales")}, new SqlParamObject[] {out(), out()});
            assertEquals(2, rows.length);
            assertEquals("ann", rows[0][0].value);
            assertEquals("bea", rows[1][0].value);

            // The update is read back over a separate connection from ds, so the check passes only
            // if the change is visible outside the manager's own connection.
            sproc.executeCommand("update users set assigned_ctx = 'cn=East' where user_id = 'cid'");
            try (Connection con = ds.getConnection(); Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("select assigned_ctx from users where user_id = 'cid'"))
            {
                rs.next();
                assertEquals("cn=East", rs.getString(1));
            }
        }
        finally
        {
            sproc.close();
        }
    }

    @Test
    void noDataUnknownIdsNullSentinelsAndDynamicParts() throws Exception
    {
        StoredProcManager sproc = new StoredProcManager(false);
        try
        {
            sproc.executeProc(new Calls(), "REGISTER", new SqlParamObject[] {in("eve"), in("ou=Dyn")}, null);
            // Inputs are null because the context arrives as the quoted literal that replaces #.
            SqlParamObject[][] rows = sproc.executeBlockFetchDyn(new Calls(), "USERS_OF_DYN", new String[] {"'ou=Dyn'"},
                null, new SqlParamObject[] {out(), out()});
            assertEquals(1, rows.length);
            assertEquals("eve", rows[0][0].value);
            // the NULL sentinel of an INTEGER is bound as NULL
            assertEquals("null", sproc.executeFunc(new Calls(), "ECHO_INT", new SqlParamObject[] {
                new SqlParamObject("i", Types.INTEGER, Integer.valueOf(DbDefines.NULLINTEGER))},
                new SqlParamObject[] {out()})[0].value);
            // A real value of 5 comes back as "5", in contrast to the sentinel above.
            assertEquals("5", sproc.executeFunc(new Calls(), "ECHO_INT", new SqlParamObject[] {
                new SqlParamObject("i", Types.INTEGER, Integer.valueOf(5))}, new SqlParamObject[] {out()})[0].value);

            // An unknown id makes context_of raise ORA-01403, which surfaces here as
            // NoDataFoundException.
            assertThrows(NoDataFoundException.class, () -> sproc.executeFunc(new Calls(), "CONTEXT_OF",
                new SqlParamObject[] {in("nobody")}, new SqlParamObject[] {out()}));
            // A call name missing from the table makes executeProc fail with RemoteException.
            assertThrows(RemoteException.class, () -> sproc.executeProc(new Calls(), "NO_SUCH_CALL", null, null));
        }
        finally
        {
            sproc.close();
        }
    }

    @Test
    void namedPreparedStatements() throws Exception
    {
        StoredProcManager sproc = new StoredProcManager(false);
        // dan is registered and the manager closed before PrepStmtMgr reads the user back.
        sproc.executeProc(new Calls(), "REGISTER", new SqlParamObject[] {in("dan"), in("ou=Named")}, null);
        sproc.close();
        PrepStmtMgr prep = new PrepStmtMgr(false);
        try
        {
            SqlParamObject[] row = prep.executeFetch("users.by_context", new SqlParamObject[] {in("ou=Named")},
                                                     new SqlParamObject[] {out(), out()});
            // Only the first row comes back. Its assigned_ctx is NULL because register sets only
            // user_id and registered_ctx.
            assertEquals("dan", row[0].value);
            // a NULL column comes back as its sentinel
            assertEquals("", row[1].value);
            // the next call and close() release the statement before
            PreparedStatement first = prep.prepStmt;
            // prepStmt is captured first so the test can check that the earlier statement has been
            // closed.
            prep.executeFetch("users.by_context", new SqlParamObject[] {in("ou=Named")}, new SqlParamObject[] {out()});
            assertTrue(first.isClosed());
            first = prep.prepStmt;
            prep.close();
            assertTrue(first.isClosed());
        }
        finally
        {
            // close() has already run above, so this second call must not fail.
            prep.close();
        }
    }
}
