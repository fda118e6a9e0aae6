/*
 * Tests two views over one organisation tree: a registration view that places accounts and users
 * under ou= units, and an assignment view that places them under cn= nodes inside those units.
 * Setup creates o=Hier in the CDA directory and four accounts in the AAI directory, 2001 being a
 * sub-account of 1001, all under the DDN BILLS set in each environment. The single test registers
 * and assigns entries, checks the refused cases, then unassigns and unregisters in the order the
 * rules demand.
 */
package com.dralavik.jndi.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavik.TestDatabase;

import java.util.Hashtable;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.InvalidNameException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The registration and assignment views over the CDA, AAI and UAI directories. */
class HierarchyViewsTest
{
    /**
     * Only the factory class varies; every view and the AAI factory receive the same DDN.
     */
    private static Hashtable env(String factory)
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        env.put("DDN", "BILLS");
        return env;
    }

    @BeforeAll
    static void directories() throws Exception
    {
        // the CDA schema is cached per JVM: every CDA test shares the database "cda"
        TestDatabase.create("cda");
        // Only the factory is set here, with no URL, login or data source.
        Hashtable cdaEnv = new Hashtable();
        cdaEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.dralavik.jndi.cda.CDAFactory");
        DirContext cda = (DirContext) new InitialDirContext(cdaEnv).lookup("");
        DirContext schema = cda.getSchema("");
        String[] names = {"o", "ou", "cn", "description"};
        for (int i = 0; i < names.length; i++)
        {
            try { schema.bind(names[i], null, new BasicAttributes("syntax", "STRING")); }
            catch (javax.naming.NamingException alreadyThere) { }
        }
        // o=Hier is the base that both views look up.
        cda.createSubcontext("o=Hier", new BasicAttributes("o", "Hier"));
        cda.close();

        Hashtable aaiEnv = env("com.dralavik.jndi.aai.AAIFactory");
        DirContext aai = (DirContext) new InitialDirContext(aaiEnv).lookup("");
        aai.createSubcontext("accountNumber=1001,accountContext=");
        aai.createSubcontext("accountNumber=1002,accountContext=");
        aai.createSubcontext("accountNumber=1003,accountContext=");
        // 2001 is created under 1001, which makes it a sub-account; in the views it is named
        // 2001|1001.
        aai.createSubcontext("accountNumber=2001,accountContext=1001");
        aai.close();
    }

    private static TreeSet list(Context ctx, String name) throws Exception
    {
        TreeSet names = new TreeSet();
        NamingEnumeration e = ctx.list(name);
        while (e.hasMore())
            names.add(((NameClassPair) e.next()).getName());
        e.close();
        return names;
    }

    @Test
    void registerAssignUnassignAndUnregister() throws Exception
    {
        DirContext reg = (DirContext) new InitialContext(env("com.dralavik.jndi.hierarchy.hrc.HRCFactory")).lookup("o=Hier");
        reg.createSubcontext("ou=Sales", new BasicAttributes("description", "sales"));
        // the context made is the account's
        assertEquals("account=1001,ou=Sales,o=Hier",
                     reg.createSubcontext("account=1001,ou=Sales", new BasicAttributes()).getNameInNamespace());
        reg.createSubcontext("account=1002,ou=Sales", new BasicAttributes());
        reg.createSubcontext("uid=bob,ou=Sales", new BasicAttributes());
        reg.createSubcontext("ou=Support", new BasicAttributes());
        reg.createSubcontext("account=1003,ou=Support", new BasicAttributes());
        // Listing the base shows only the units; accounts and users appear one level further down.
        assertEquals("[ou=Sales, ou=Support]", list(reg, "").toString());
        // registering an account registers its sub-accounts
        assertEquals("[account=1001, account=1002, account=2001|1001, uid=bob]", list(reg, "ou=Sales").toString());
        assertEquals("sales", reg.getAttributes("ou=Sales").get("description").get());

        // The assignment view opens at the same base as the registration view.
        DirContext asgn = (DirContext) new InitialContext(env("com.dralavik.jndi.hierarchy.hac.HACFactory")).lookup("o=Hier");
        asgn.createSubcontext("cn=East,ou=Sales", new BasicAttributes());
        assertEquals("account=1002,cn=East,ou=Sales,o=Hier",
                     asgn.createSubcontext("account=1002,cn=East,ou=Sales", new BasicAttributes()).getNameInNamespace());
        // A sub-account is assigned under its combined name 2001|1001.
        asgn.createSubcontext("account=2001|1001,cn=East,ou=Sales", new BasicAttributes());
        asgn.createSubcontext("uid=bob,cn=East,ou=Sales", new BasicAttributes());
        // The listing of cn=East shows only what was assigned to it, not everything registered to
        // ou=Sales.
        assertEquals("[account=1002, account=2001|1001, uid=bob]", list(asgn, "cn=East,ou=Sales").toString());
        // In this view ou=Sales holds only its cn= node.
        assertEquals("[cn=East]", list(asgn, "ou=Sales").toString());
        assertTrue(asgn.lookup("account=1002,cn=East,ou=Sales") instanceof DirContext);

        // an account registered to another org, or one with sub-accounts, is not assigned
        assertThrows(NoPermissionException.class,
            () -> asgn.createSubcontext("account=1003,cn=East,ou=Sales", new BasicAttributes()));
        // 1001 has the sub-account 2001, and this case throws InvalidNameException rather than the
        // NoPermissionException raised for 1003, which is registered under ou=Support.
        assertThrows(InvalidNameException.class,
            () -> asgn.createSubcontext("account=1001,cn=East,ou=Sales", new BasicAttributes()));
        // an assigned account, or one whose sub-account is assigned, is not unregistered
        assertThrows(NoPermissionException.class, () -> reg.destroySubcontext("account=1002,ou=Sales"));
        // 1001 is refused because its sub-account 2001 is assigned.
        assertThrows(NoPermissionException.class, () -> reg.destroySubcontext("account=1001,ou=Sales"));
        // accounts are not renamed
        assertThrows(OperationNotSupportedException.class,
            () -> reg.rename("account=1002,ou=Sales", "account=1009,ou=Sales"));

        // Unassigning comes first; unregistering 1002 or 1001 would be refused while these
        // assignments exist.
        asgn.destroySubcontext("account=1002,cn=East,ou=Sales");
        asgn.destroySubcontext("account=2001|1001,cn=East,ou=Sales");
        assertEquals("[uid=bob]", list(asgn, "cn=East,ou=Sales").toString());
        reg.destroySubcontext("account=1002,ou=Sales");
        // Unregistering 1001 also removes 2001|1001, leaving only uid=bob under ou=Sales.
        reg.destroySubcontext("account=1001,ou=Sales");
        assertEquals("[uid=bob]", list(reg, "ou=Sales").toString());
        asgn.close();
        reg.close();
    }
}
