/*
 * Runs logging from the calling side to the database rows. The set-up sets a broker address as a
 * system property and then starts the default subscriber configuration. It also creates the
 * "logging" database and binds an ActiveMQ connection factory under the name the publishers pass.
 * Each test logs or publishes items, and the listeners write them to the database at their own
 * pace. Because of that, checks poll the tables through waitFor instead of reading once. The data
 * source and the started subscribers are static state shared by all tests, and the subscribers are
 * stopped after the last one.
 */
package com.dralavik.fs.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavik.OracleDatabase;
import com.dralavik.fs.mom.MOMInitializationException;
import com.dralavik.fs.pub.Publisher;
import com.dralavik.fs.sub.StartSubscribers;
import com.dralavik.fs.sub.Subscriber;
import com.dralavik.fs.sub.params.SubscriberInitParams;
import com.dralavik.fs.sub.params.SubscriberStartParams;
import com.dralavik.services.annotation.AnnotationItem;
import com.dralavik.services.dispute.DisputeItem;
import com.dralavik.services.log.Log;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Log calls published on the topic, routed by the subscribers' selectors to their listeners, stored in the
 * database.
 */
class LoggingPipelineTest
{
    /**
     * One address serves both the property read when subscribers start and the connection factory
     * used by publishers, so both sides reach the same broker.
     */
    private static final String BROKER = "tcp://localhost:61627";
    private static DataSource ds;
    private static Subscriber[] subscribers;

    @BeforeAll
    static void start() throws Exception
    {
        // Set before StartSubscribers.start so the value is already in place when the subscribers
        // are created.
        System.setProperty("com.dralavik.fs.sub.broker", BROKER);
        ds = OracleDatabase.create("logging");
        // rebind replaces any earlier binding of this name; every Publisher and the failing
        // Subscriber below pass the same factory name as their first argument.
        new InitialContext().rebind("edx.tcf.log", new ActiveMQConnectionFactory(BROKER));
        subscribers = StartSubscribers.start(StartSubscribers.DEFAULT_CONFIG);
    }

    @AfterAll
    static void stop()
    {
        // Stops each subscriber started in start() so their listeners do not keep running after
        // the class finishes.
        for (int i = 0; i < subscribers.length; i++)
            subscribers[i].stop();
    }

    /**
     * Tries the query up to 100 times, 100 ms apart, which is about ten seconds in all, and
     * returns the first column of the first row as soon as a row exists. A null result means no
     * row appeared in that time, and the assertEquals that receives it then fails. Each try opens
     * and closes its own connection, statement and result set.
     */
    private static String waitFor(String sql) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            try (Connection con = ds.getConnection(); Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery(sql))
            {
                if (rs.next())
                    return rs.getString(1);
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Runs the query once, with no waiting, and returns the integer in the first column; it is
     * meant for aggregate queries.
     */
    private static int count(String sql) throws Exception
    {
        try (Connection con = ds.getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql))
        {
            // The result of next() is not checked because a count(*) query always yields one row.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void aCatalogMessageEndsAsALogRow() throws Exception
    {
        // logInfo returns the formatted catalog text. For CLISCH message 1, the arguments DDN1,
        // nightly and 7 land as "instance 7", "job nightly" and "DDN DDN1", so the text orders
        // them differently from the array.
        String text = Log.logInfo("CLISCH", 1, new Serializable[] {"DDN1", "nightly", Long.valueOf(7)});
        assertEquals("Started instance 7 of job nightly for DDN DDN1.", text);
        // The row's type, subtype and detail level are joined with bars. Catalog CLISCH, message
        // 1, logged as info, is stored as type INFORMATION, subtype CLISCH0001 and detail level 3.
        assertEquals("INFORMATION|CLISCH0001|3",
            waitFor("select message_type || '|' || sub_type || '|' || detail_level from logs"
                    + " where message = 'Started instance 7 of job nightly for DDN DDN1.'"));
    }

    @Test
    void eachKindOfItemReachesItsOwnListener() throws Exception
    {
        // Each of the four activity items lands in the one activity table, told apart by its kind
        // column: ADMIN, CSR, SYSTEM or USER.
        Logger.log(new AdminActivityItem("PROD", "LOGIN", "admin1", "f1", "f2", "me"));
        Logger.log(new CSRActivityItem("PROD", "CALL", "DDN1", "csr1", "ACC1", "B1", "OPEN", "f1", "f2", "called", "me"));
        // The values 1000L and 2000L are the item's start and end times. The query below expects
        // them 1000 ms apart and the start before 1971, so the row only matches if these times are
        // stored rather than the clock time.
        Logger.log(new SystemActivityItem("DDN1", "PROD", "LOAD", 42, "ACC1", "B1", 10, "DONE", "f1", "f2", 1000L, 2000L, "me"));
        Logger.log(new UserActivityItem("DDN1", "PROD", "VIEW", "web", "user1", "ACC1", "B1", 3, "f1", "f2", "me"));
        DisputeItem dispute = new DisputeItem();
        dispute.setDisputeID("D1");
        dispute.setDDN("DDN1");
        dispute.setDocID("doc-1");
        dispute.setDetailID("line-2");
        dispute.setComments("wrong amount");
        // Disputes and annotations are published directly on the same factory and topic, each
        // under its own sender name as the third argument.
        new Publisher("edx.tcf.log", "edx.jms.log", "DisputeSender").publish(dispute);
        AnnotationItem note = new AnnotationItem();
        note.setAnnotationID("N1");
        note.setDDN("DDN1");
        note.setDocID("doc-1");
        note.setDetailID("line-3");
        note.setText("call back");
        new Publisher("edx.tcf.log", "edx.jms.log", "AnnotationSender").publish(note);
        // Message 4 is logged with no arguments and message 9 with two; their stored texts are
        // checked further down.
        Logger.log(MessageType.WARNING, "CLISCH", 4);
        Logger.log(MessageType.WARNING, "CLISCH", 9, new Serializable[] {"nightly", "BILLS"});

        assertEquals("admin1", waitFor("select login_id from activity where kind = 'ADMIN' and activity_code = 'LOGIN'"));
        assertEquals("called", waitFor("select comments from activity where kind = 'CSR' and login_id = 'csr1'"));
        // with the item's own start and end times
        assertEquals("DDN1|PROD|42|10|1000",
            waitFor("select ddn || '|' || product_code || '|' || batch_id || '|' || processed_count || '|'"
                    + " || datediff('MILLISECOND', start_time, end_time) from activity"
                    + " where kind = 'SYSTEM' and activity_code = 'LOAD' and start_time < timestamp '1971-01-01 00:00:00'"));
        // The user item's DDN, product and application arrive in the ddn, product_code and
        // application columns.
        assertEquals("DDN1|PROD|web", waitFor("select ddn || '|' || product_code || '|' || application"
                    + " from activity where kind = 'USER' and activity_code = 'VIEW'"));
        // a catalog-form log call without a converted message or subtype is stored too
        assertEquals("WARNING", waitFor("select message_type from logs where message = 'PWC command line scheduler started.'"));
        assertEquals("WARNING", waitFor("select message_type from logs where message = 'Job nightly is not defined for DDN BILLS.'"));
        // disputes and annotations go to their services, which store them through the package functions
        assertEquals("DDN1|wrong amount", waitFor("select ddn || '|' || comments from disputes where dispute_id = 'D1'"));
        assertEquals("call back", waitFor("select text from annotations where annotation_id = 'N1'"));
        // The count is exactly 1, so the one user item is stored once. No other test in the class
        // logs a USER item, and waitFor above has already seen its row.
        assertEquals(1, count("select count(*) from activity where kind = 'USER'"));
    }

    @Test
    void anExceptionIsLoggedWithTheHelpTextItsMessageMatches() throws Exception
    {
        // logException returns the catalog text, then ": ", then the exception's toString.
        String text = Log.logException("CLISCH", 2, new Exception("no IPWCDataManager home"));
        assertTrue(text.startsWith("Could not process the job: java.lang.Exception: no IPWCDataManager home"), text);
        // The matching help text is stored as its own row, of type INFORMATION, with the subtype
        // HELP- followed by CLISCH0002.
        assertEquals("INFORMATION", waitFor("select message_type from logs where sub_type = 'HELP-CLISCH0002'"));
        // an exception without a message has no help text, and logging it does not fail
        assertTrue(Log.logException("CLISCH", 3, new Exception()).startsWith("Could not validate the job name"));
        // an exception handed to the logger is stored after the message, with its stack trace
        Logger.log(MessageType.ERROR, "CLISCH", 4, new IllegalStateException("disk full"));
        // The stored message is the catalog text, then a tab, then the exception's toString and
        // its stack trace. The trace includes this test's own frames, which the next check looks
        // for.
        String stored = waitFor("select message from logs where message like '%disk full%'");
        assertTrue(stored.startsWith("PWC command line scheduler started.\tjava.lang.IllegalStateException: disk full"), stored);
        assertTrue(stored.contains("at com.dralavik.fs.logging.LoggingPipelineTest."), stored);
    }

    @Test
    void anUnknownCatalogIsReported()
    {
        // An unknown catalog name does not throw; logInfo returns an error text that names the
        // catalog and PkgNameTable.properties.
        assertEquals("Error: LogMsgCatalog is null - check if NOPE is defined in PkgNameTable.properties",
                     Log.logInfo("NOPE", 1));
    }

    @Test
    void aSubscriberNeedsASelector()
    {
        // The empty fourth init parameter is the selector, and the constructor itself rejects it
        // with MOMInitializationException.
        assertThrows(MOMInitializationException.class, () -> new Subscriber(
            new SubscriberInitParams("edx.tcf.log", "edx.jms.log", "NoSelector", ""),
            new SubscriberStartParams("com.dralavik.fs.logging.sub.MessageLogListener")));
    }
}
