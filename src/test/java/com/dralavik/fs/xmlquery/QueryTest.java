/*
 * Runs Query.getReader on a definition read from a string, against a test database holding six
 * users: five in ou=Sales and one in ou=Other. The query byContext binds a table name and a String
 * parameter named ctx. Each test reads the returned Reader into a string and checks its rows,
 * paging and parameter type checking.
 */
package com.dralavik.fs.xmlquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavik.TestDatabase;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryTest
{
    /**
     * With rows_per_page 2, the five matching rows ordered by user_id make three pages: u1 and u2,
     * u3 and u4, then u5 alone.
     */
    private static final String DEFINITION =
        "<queries><data_source_type>SQL</data_source_type>"
        + "<paging rows_per_page=\"2\" num_of_pages=\"3\"/>"
        + "<query name=\"byContext\">"
        + "<sql-stmt>select user_id, registered_ctx from ? where registered_ctx = ? order by user_id</sql-stmt>"
        + "<table name=\"users\" position=\"1\" type=\"table\"/>"
        + "<param name=\"ctx\" type=\"java.lang.String\" position=\"1\"/>"
        + "</query></queries>";

    @BeforeAll
    static void fill() throws Exception
    {
        DataSource ds = TestDatabase.create("xmlquery");
        try (Connection con = ds.getConnection(); Statement st = con.createStatement())
        {
            for (int i = 1; i <= 5; i++)
                st.execute("insert into users values ('u" + i + "', 'ou=Sales', null)");
            st.execute("insert into users values ('x1', 'ou=Other', null)");
        }
    }

    private static String read(Reader r) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        // The seven-character buffer makes read return the XML in many small pieces, which the
        // loop joins back into one string.
        char[] buf = new char[7];
        for (int n; (n = r.read(buf, 0, buf.length)) != -1;)
            sb.append(buf, 0, n);
        r.close();
        return sb.toString();
    }

    private static Map params(Object ctx)
    {
        Map m = new HashMap();
        m.put("ctx", ctx);
        return m;
    }

    @Test
    void readsEveryRowOfTheQueryAsXml() throws Exception
    {
        String xml = read(Query.getReader(new StringReader(DEFINITION), "byContext", params("ou=Sales"), null));
        // Splitting on <row> gives one more piece than there are rows, so five rows give six
        // pieces; x1 of ou=Other is filtered out by the query.
        assertEquals(5, xml.split("<row>").length - 1, xml);
        assertTrue(xml.contains("<![CDATA[u5]]></user_id>"), xml);
        assertTrue(xml.endsWith("</doc>\n"), xml);
    }

    @Test
    void readsOnePageWithItsPageSet() throws Exception
    {
        String xml = read(Query.getReader(new StringReader(DEFINITION), "byContext", params("ou=Sales"), 3, null));
        assertEquals(1, xml.split("<row>").length - 1, xml);
        assertTrue(xml.contains("u5") && !xml.contains("u4"), xml);
        // With three pages of at most two rows, the page set runs from 1 to 3, and total-rows
        // still counts all five matches, not just the one row shown.
        assertTrue(xml.contains("<page-set first=\"1\" last=\"3\"/>"), xml);
        assertTrue(xml.contains("<total-rows>5</total-rows>"), xml);
    }

    @Test
    void refusesAParameterOfAnotherType()
    {
        // ctx is declared as java.lang.String in the definition, so an Integer value is refused
        // with QueryException.
        assertThrows(QueryException.class,
            () -> Query.getReader(new StringReader(DEFINITION), "byContext", params(Integer.valueOf(1)), null));
    }
}
