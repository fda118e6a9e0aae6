/*
 * Exercises a two-level cost-centre directory, with types at the root and values under each type,
 * through three initial context factories. The operations covered are create, attribute
 * replacement, list, lookup, rename and destroy. Other tests check that two organizations on the
 * same factory see separate trees. They also check that a factory set as the JVM default fails
 * with NoInitialContextException.
 */
package com.dralavik.jndi.cc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dralavik.TestDatabase;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NoInitialContextException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CCDirectoryTest
{
    @BeforeAll
    static void database() throws Exception
    {
        TestDatabase.create("cc");
    }

    /**
     * Only the factory whose class name ends in JDBCFactory gets a URL and credentials here; the
     * other two receive just the factory and the organization.
     */
    private static DirContext open(String factory, String org) throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        env.put("ORGANIZATION", org);
        if (factory.endsWith("JDBCFactory"))
        {
            // Names the in-memory H2 database cc, the same name the set-up passes to
            // TestDatabase.create.
            env.put(Context.PROVIDER_URL, "jdbc:h2:mem:cc");
            env.put(Context.SECURITY_PRINCIPAL, "sa");
            env.put(Context.SECURITY_CREDENTIALS, "");
        }
        return new InitialDirContext(env);
    }

    /**
     * Joins the listed names with single spaces and returns "" for an empty context. After the
     * rename, "Area Expense" comes back although Expense was created first, so listings come in
     * name order.
     */
    private static String list(DirContext ctx, String name) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        NamingEnumeration e = ctx.list(name);
        while (e.hasMore())
            sb.append(((NameClassPair) e.next()).getName()).append(' ');
        e.close();
        return sb.toString().trim();
    }

    @Test
    void costCentreTypesAndValuesThroughEachFactory() throws Exception
    {
        String[] factories = {CCJDBCFactory.class.getName(), CCFactory.class.getName(),
                              CCDataSourceFactory.class.getName()};
        for (int i = 0; i < factories.length; i++)
        {
            // Each pass uses its own organization (Org0, Org1, Org2), so every pass starts from an
            // empty root, as the isolation test below shows for two organizations.
            DirContext ctx = open(factories[i], "Org" + i);
            Context expense = ctx.createSubcontext("Expense");
            // A two-part name creates value 100 from the root. The next step creates 200 from the
            // type's own context instead, and both paths must end under Expense.
            ctx.createSubcontext("Expense/100");
            // the context created is the type's
            expense.createSubcontext("200");
            ctx.createSubcontext("Region");
            ctx.modifyAttributes("Expense/100", DirContext.REPLACE_ATTRIBUTE,
                                 new BasicAttributes("description", "Travel"));
            assertEquals("Expense Region", list(ctx, ""));
            assertEquals("100 200", list(ctx, "Expense"));
            assertEquals("Travel", ctx.getAttributes("Expense/100").get("description").get());
            // the root's attributes are the organization's
            assertEquals("Org" + i, ctx.getAttributes("").get("id").get());
            // a value's context is that value
            assertEquals("Travel", ((DirContext) ctx.lookup("Expense/100")).getAttributes("").get("description").get());

            ctx.rename("Expense/200", "Expense/300");
            ctx.rename("Region", "Area");
            assertEquals("Area Expense", list(ctx, ""));
            assertEquals("100 300", list(ctx, "Expense"));

            // destroying a type removes its values
            ctx.destroySubcontext("Expense");
            assertEquals("Area", list(ctx, ""));
            assertThrows(NameNotFoundException.class, () -> ctx.getAttributes("Expense/100"));
            ctx.close();
        }
    }

    @Test
    void aDataSourceFactoryRegisteredAsTheDefaultFailsWithoutRecursing()
    {
        // The environment holds only the organization, and the factory comes from the system
        // property. The finally block clears that property so later InitialContext constructions
        // in the JVM are not affected.
        Hashtable env = new Hashtable();
        env.put("ORGANIZATION", "Acme");
        String[] factories = {CCDataSourceFactory.class.getName(), CCFactory.class.getName()};
        try
        {
            for (int i = 0; i < factories.length; i++)
            {
                System.setProperty(Context.INITIAL_CONTEXT_FACTORY, factories[i]);
                assertThrows(NoInitialContextException.class, () -> new InitialDirContext(env));
            }
        }
        finally
        {
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
    }

    @Test
    void organizationsDoNotSeeEachOthersTypes() throws Exception
    {
        // Same factory and same database, two organizations: the type created under Acme is
        // missing from Bolt's listing, and a lookup of it through Bolt throws.
        DirContext a = open(CCJDBCFactory.class.getName(), "Acme");
        DirContext b = open(CCJDBCFactory.class.getName(), "Bolt");
        a.createSubcontext("Dept");
        assertEquals("Dept", list(a, ""));
        assertEquals("", list(b, ""));
        assertThrows(NameNotFoundException.class, () -> b.lookup("Dept"));
        a.close();
        b.close();
    }
}
