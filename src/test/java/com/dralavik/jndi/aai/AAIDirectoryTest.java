/*
 * Exercises the account directory against the test database aai. open builds a JNDI environment
 * from the factory class, the DDN value and an optional HISTORY, adds a JDBC URL and credentials
 * when the factory name ends in JDBCFactory, and returns the root context cast to DirContext2.
 * Tests create accounts, change their attributes, search them and destroy them, checking the
 * results both through the directory and with SQL counts on the same database.
 */
package com.dralavik.jndi.aai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavik.TestDatabase;
import com.dralavik.jndi.DirContext2;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AAIDirectoryTest
{
    /**
     * The sql and count helpers use this same DataSource, so tests can check directly what the
     * directory wrote.
     */
    private static DataSource ds;

    @BeforeAll
    static void database() throws Exception
    {
        ds = TestDatabase.create("aai");
    }

    private static DirContext2 open(String factory, Object ddn, String history) throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        // DDN is stored exactly as given: a String array names several DDNs, a single String names
        // one.
        env.put("DDN", ddn);
        if (history != null)
            env.put("HISTORY", history);
        if (factory.endsWith("JDBCFactory"))
        {
            env.put(Context.PROVIDER_URL, "jdbc:h2:mem:aai");
            env.put(Context.SECURITY_PRINCIPAL, "sa");
            env.put(Context.SECURITY_CREDENTIALS, "");
        }
        // Looking up the empty name returns the root context, which must be a DirContext2 or the
        // cast fails.
        return (DirContext2) new InitialDirContext(env).lookup("");
    }

    private static void sql(String text) throws Exception
    {
        try (Connection con = ds.getConnection(); Statement st = con.createStatement())
        {
            st.execute(text);
        }
    }

    private static int count(String text) throws Exception
    {
        try (Connection con = ds.getConnection(); Statement st = con.createStatement();
             java.sql.ResultSet rs = st.executeQuery(text))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Results are keyed by relative name in a TreeMap, so keySet lists them in sorted string order
     * whatever order the search returns them in.
     */
    private static TreeMap search(DirContext2 ctx, String base, Attributes match, SearchControls controls)
        throws Exception
    {
        TreeMap found = new TreeMap();
        NamingEnumeration e = ctx.search(base, match, controls);
        while (e.hasMore())
        {
            SearchResult sr = (SearchResult) e.next();
            found.put(sr.getName(), sr);
        }
        e.close();
        return found;
    }

    @Test
    void accountsAreCreatedAllocatedSearchedAndDestroyedThroughEachFactory() throws Exception
    {
        // The same sequence runs through all three factories, with account numbers A0, A1 and A2,
        // so the passes do not collide in the shared database.
        String[] factories = {AAIJDBCFactory.class.getName(), AAIFactory.class.getName(),
                              AAIDataSourceFactory.class.getName()};
        for (int i = 0; i < factories.length; i++)
        {
            DirContext2 ctx = open(factories[i], new String[] {"BILLS", "STATEMENTS"}, null);
            String name = "accountNumber=A" + i + ",accountContext=";
            ctx.createSubcontext(name);
            BasicAttributes mods = new BasicAttributes("registered_ctx", "ou=Sales");
            mods.put("costCenter", "Dept/10");
            mods.put("status", "01-31-2024");
            ctx.modifyAttributes(name, DirContext.ADD_ATTRIBUTE, mods);

            Attributes attrs = ctx.getAttributes(name);
            assertEquals("ou=Sales", attrs.get("registered_ctx").get());
            assertEquals("Dept/10", attrs.get("costCenter").get());
            assertEquals("01-31-2024", attrs.get("status").get());
            // each DDN holds the account
            assertEquals(2, count("select (select count(*) from I_1_AC where z_primary = 'A" + i + "')"
                                  + " + (select count(*) from I_2_AC where z_primary = 'A" + i + "')"));

            // While the account still holds its costCenter value, destroySubcontext throws
            // AttributeInUseException; removing that value lets the destroy that follows succeed.
            assertThrows(AttributeInUseException.class, () -> ctx.destroySubcontext(name));
            ctx.modifyAttributes(name, DirContext.REMOVE_ATTRIBUTE, new BasicAttributes("costCenter", "Dept/10"));
            ctx.destroySubcontext(name);
            ctx.close();
        }
    }

    @Test
    void searchesByAttributesAndCostCentre() throws Exception
    {
        DirContext2 ctx = open(AAIJDBCFactory.class.getName(), "BILLS", null);
        ctx.createSubcontext("accountNumber=S1,accountContext=");
        ctx.createSubcontext("accountNumber=S2,accountContext=");
        // accountContext=S1 places S3 under S1, which is why S3 later carries S1's registered_ctx.
        ctx.createSubcontext("accountNumber=S3,accountContext=S1");
        ctx.modifyAttributes("accountNumber=S1,accountContext=", DirContext.ADD_ATTRIBUTE,
                             new BasicAttributes("costCenter", "Region/North"));
        // registering an account registers its sub-accounts
        ctx.modifyAttributes("accountNumber=S1,accountContext=", DirContext.REPLACE_ATTRIBUTE,
                             new BasicAttributes("registered_ctx", "ou=East"));
        SearchControls subtree = new SearchControls();
        subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // The value ou=E* matches by prefix, so it finds ou=East.
        TreeMap east = search(ctx, "", new BasicAttributes("registered_ctx", "ou=E*"), subtree);
        // In TreeMap order, S3's name comes first because 'accountC' sorts before 'accountN'; S3
        // is named together with its context, S1 without one.
        assertEquals("[accountContext=S1,accountNumber=S3, accountNumber=S1]", east.keySet().toString());
        TreeMap north = search(ctx, "", new BasicAttributes("costCenter", "Region/North"), subtree);
        // Only S1 matches Region/North, so S3 does not take on S1's costCenter the way it took on
        // registered_ctx.
        assertEquals("[accountNumber=S1]", north.keySet().toString());
        // accounts without an allocation in a type
        TreeMap unallocated = search(ctx, "", new BasicAttributes("costCenter", "Region/"), subtree);
        // S2 never received a costCenter, so it matches; S1, which holds Region/North, does not.
        assertTrue(unallocated.containsKey("accountNumber=S2") && !unallocated.containsKey("accountNumber=S1"),
                   unallocated.keySet().toString());
        ctx.close();
    }

    @Test
    void historyLimitsTheDocumentSummaries() throws Exception
    {
        // A HISTORY of 2 caps each account's document summary at two documents.
        DirContext2 ctx = open(AAIJDBCFactory.class.getName(), "BILLS", "2");
        ctx.createSubcontext("accountNumber=H1,accountContext=");
        // Three documents for H1 go into I_1_IX, which holds BILLS documents here, as the DDN
        // column of the summary shows; they are dated one month apart with amounts 10, 20 and 30.
        sql("insert into I_1_IX values ('H1', null, 1, 'doc-1', '2024-01-01 00:00:00', 10.00),"
            + " ('H1', null, 2, 'doc-2', '2024-02-01 00:00:00', 20.00),"
            + " ('H1', null, 3, 'doc-3', '2024-03-01 00:00:00', 30.00)");
        SearchControls subtree = new SearchControls();
        subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);
        TreeMap found = search(ctx, "", new BasicAttributes("accountNumber", "H1"), subtree);
        // For this account the search result's object is a table of strings, not a context.
        String[][] summary = (String[][]) ((SearchResult) found.get("accountNumber=H1")).getObject();
        // the header, then the two newest documents
        assertEquals(3, summary.length);
        assertEquals("[DDN, Z_DOC_ID, Z_DOC_DATE, AMOUNT_DUE]", java.util.Arrays.asList(summary[0]).toString());
        // Newest first: doc-3 leads and doc-1 is dropped by the limit of two. The timestamp comes
        // back in month-day-year form and the amount with two decimals.
        assertEquals("[BILLS, doc-3, 03-01-2024, 30.00]", java.util.Arrays.asList(summary[1]).toString());
        assertEquals("doc-2", summary[2][1]);
        // an account holding documents is not destroyed
        assertThrows(AttributeInUseException.class, () -> ctx.destroySubcontext("accountNumber=H1,accountContext="));
        ctx.close();
    }

    @Test
    void aDirectoryNeedsADDN() throws Exception
    {
        // No DDN and no password are set here; the context still opens, and it is createSubcontext
        // that rejects the missing DDN.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, AAIJDBCFactory.class.getName());
        env.put(Context.PROVIDER_URL, "jdbc:h2:mem:aai");
        env.put(Context.SECURITY_PRINCIPAL, "sa");
        DirContext ctx = new InitialDirContext(env);
        assertThrows(IllegalArgumentException.class, () -> ctx.createSubcontext("accountNumber=X,accountContext="));
    }
}
