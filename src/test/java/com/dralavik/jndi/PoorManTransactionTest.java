/*
 * Drives the UserTransaction that PoorManTransactionFactory builds over one plain JDBC connection
 * to in-memory H2. It checks nesting, commit, rollback and rollback-only by counting the rows of
 * table t through that same connection.
 */
package com.dralavik.jndi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.Test;

class PoorManTransactionTest
{
    private static int rows(Connection con) throws Exception
    {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("select count(*) from t"))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void nestedTransactionsCommitOnceAndRollBackAsAWhole() throws Exception
    {
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:poorman", "sa", "");
             Statement st = con.createStatement())
        {
            st.execute("create table t (i int)");
            // The transaction is built over con, and st and rows both use con, so every insert
            // belongs to the transaction and every count sees its effect.
            UserTransaction ut = new PoorManTransactionFactory().newUserTransaction(con);

            ut.begin();
            ut.begin();
            st.execute("insert into t values (1)");
            ut.commit();                            // inner: nothing committed yet
            assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
            ut.rollback();                          // outer: undoes the inner work
            assertEquals(0, rows(con));
            assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());

            // After the outer rollback, begin starts a new outermost transaction, so this commit
            // stores row 2.
            ut.begin();
            st.execute("insert into t values (2)");
            ut.commit();
            assertEquals(1, rows(con));

            ut.begin();
            st.execute("insert into t values (3)");
            ut.setRollbackOnly();
            // Once rollback-only is set, commit throws RollbackException and row 3 is undone,
            // leaving only row 2.
            assertThrows(RollbackException.class, ut::commit);
            assertEquals(1, rows(con));
        }
    }
}
