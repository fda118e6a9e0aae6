/*
 * Checks that a reader's rows reach the caller through DataRecordEnum in batches. The test inserts
 * seven users under ou=Batch. The reader's prepareGetDataRecords passes the reader to a
 * DataRecordReaderServer with batch size 3 and returns that server's context string. An
 * enumeration built on the context and the same reader is then drained. Each batch comes through
 * getDataRecordsNextBatch, which counts its calls, so the test can require three fetches and all
 * seven ids in order.
 */
package com.dralavik.sql.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dralavik.OracleDatabase;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** Batched reading: a server holding the result set, an enumeration fetching it batch by batch. */
class DataRecordEnumTest
{
    /** The caller's reader of users. */
    static class UserReader implements IDataRecordReader, IDataRecordEnumReader
    {
        /**
         * Counts getDataRecordsNextBatch calls. Seven rows at size 3 must take exactly 3 calls (3,
         * 3, 1), so no empty fetch follows the short batch.
         */
        int batches = 0;

        public Statement prepareSqlStatement(Connection conn) throws Exception
        {
            // The where clause limits the result to rows this test inserts, and the order by fixes
            // the order the final assertion compares.
            return conn.prepareStatement("select user_id from users where registered_ctx = 'ou=Batch' order by user_id");
        }

        public ResultSet executeSqlStatement(Statement stmt) throws Exception
        {
            // The cast relies on prepareSqlStatement of this reader having made the statement.
            return ((PreparedStatement) stmt).executeQuery();
        }

        public Serializable fetchCurrentRecord(ResultSet rset) throws Exception
        {
            return rset.getString(1);
        }

        public String prepareGetDataRecords(Serializable criteria, int size) throws Exception
        {
            return new DataRecordReaderServer(this, size).prepare();
        }

        public Object[] getDataRecordsNextBatch(String ctx) throws Exception
        {
            batches++;
            return DataRecordReaderServer.fetchByContext(ctx);
        }
    }

    @Test
    void readsMoreRowsThanOneBatchInBatches() throws Exception
    {
        DataSource ds = OracleDatabase.create("batches");
        try (Connection con = ds.getConnection(); Statement st = con.createStatement())
        {
            // i runs from 10 to 16, giving seven ids, u10 to u16, all two digits, so text order
            // equals numeric order.
            for (int i = 10; i < 17; i++)
                st.execute("insert into users (user_id, registered_ctx) values ('u" + i + "', 'ou=Batch')");
        }
        UserReader reader = new UserReader();
        // The criteria argument is null; prepareGetDataRecords ignores it.
        String ctx = reader.prepareGetDataRecords(null, 3);
        DataRecordEnum records = new DataRecordEnum(ctx, reader, 3);
        ArrayList read = new ArrayList();
        while (records.hasMoreElements())
            read.add(records.nextElement());
        assertEquals("[u10, u11, u12, u13, u14, u15, u16]", read.toString());
        assertEquals(3, reader.batches);
        // the server let go of its result set with the short batch
        assertEquals(0, DataRecordReaderServer.fetchByContext(ctx).length);
    }
}
