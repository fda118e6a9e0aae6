/*
 * Tests a user directory kept in the uai database through three factories. Each factory creates,
 * modifies, reads and deletes its own user, so the runs do not collide. The open helper passes a
 * JDBC URL and login only to the JDBC factory; the other two get only the factory name.
 * searchesWithWildcards matches users by attribute values: * is a wildcard, several values of one
 * attribute are or-ed, separate attributes are and-ed, and a null value selects carl, who was
 * bound without a registered_ctx.
 */
package com.dralavik.jndi.uai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dralavik.TestDatabase;
import com.dralavik.jndi.DirContext2;

import java.util.Hashtable;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UAIDirectoryTest
{
    @BeforeAll
    static void database() throws Exception
    {
        TestDatabase.create("uai");
    }

    private static DirContext open(String factory) throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        // Chosen by the class-name suffix, so only UAIJDBCFactory receives connection settings.
        if (factory.endsWith("JDBCFactory"))
        {
            env.put(Context.PROVIDER_URL, "jdbc:h2:mem:uai");
            env.put(Context.SECURITY_PRINCIPAL, "sa");
            env.put(Context.SECURITY_CREDENTIALS, "");
        }
        // Returns the InitialDirContext itself, whereas searchesWithWildcards goes on to look up
        // "".
        return new InitialDirContext(env);
    }

    private static String ids(NamingEnumeration e) throws Exception
    {
        TreeSet names = new TreeSet();
        while (e.hasMore())
            names.add(((SearchResult) e.next()).getName());
        e.close();
        return names.toString();
    }

    @Test
    void usersAreCreatedSearchedModifiedAndDestroyedThroughEachFactory() throws Exception
    {
        String[] factories = {UAIJDBCFactory.class.getName(), UAIFactory.class.getName(),
                              UAIDataSourceFactory.class.getName()};
        for (int i = 0; i < factories.length; i++)
        {
            DirContext ctx = open(factories[i]);
            // user0, user1 and user2 keep the three runs apart in the shared database.
            String user = "user" + i;
            // registered_ctx is supplied at creation because a create without it is refused.
            ctx.createSubcontext(user, new BasicAttributes("registered_ctx", "ou=Sales"));
            ctx.modifyAttributes(user, DirContext.ADD_ATTRIBUTE, new BasicAttributes("assigned_ctx", "cn=East"));
            Attributes attrs = ctx.getAttributes(user);
            assertEquals("ou=Sales", attrs.get("registered_ctx").get());
            assertEquals("cn=East", attrs.get("assigned_ctx").get());
            ctx.destroySubcontext(user);
            // Once destroyed, the user can no longer be read.
            assertThrows(NameNotFoundException.class, () -> ctx.getAttributes(user));
            ctx.close();
        }
    }

    @Test
    void searchesWithWildcards() throws Exception
    {
        // The cast is needed because DirContext has no search overload that takes both Attributes
        // and SearchControls.
        DirContext2 ctx = (DirContext2) open(UAIJDBCFactory.class.getName()).lookup("");
        ctx.createSubcontext("alice", new BasicAttributes("registered_ctx", "ou=Sales"));
        ctx.createSubcontext("albert", new BasicAttributes("registered_ctx", "ou=Sales_East"));
        ctx.createSubcontext("bob", new BasicAttributes("registered_ctx", "ou=Support"));
        // carl is bound with no object and so has no registered_ctx, which the null-value searches
        // rely on.
        ctx.bind("carl", null);
        SearchControls subtree = new SearchControls();
        subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);

        assertEquals("[albert, alice]", ids(ctx.search("", new BasicAttributes("user_id", "al*"), subtree)));
        // an underscore is a character, not a pattern
        assertEquals("[albert]", ids(ctx.search("", new BasicAttributes("registered_ctx", "ou=Sales_*"), subtree)));
        // A lone * matches every user with a registered_ctx, so carl is left out.
        assertEquals("[albert, alice, bob]", ids(ctx.search("", new BasicAttributes("registered_ctx", "*"), subtree)));
        BasicAttributes either = new BasicAttributes();
        BasicAttribute values = new BasicAttribute("user_id");
        values.add("alice");
        values.add("b*");
        values.add("carl");
        either.put(values);
        // The two attributes are and-ed: carl matches a user_id value but has no registered_ctx
        // matching ou=S*, so only alice and bob remain.
        either.put("registered_ctx", "ou=S*");
        // one bracket of or-ed values, whichever their number and form
        assertEquals("[alice, bob]", ids(ctx.search("", either, subtree)));
        // A null value matches the user lacking the attribute.
        assertEquals("[carl]", ids(ctx.search("", new BasicAttributes("registered_ctx", null), subtree)));
        BasicAttributes nullOrSupport = new BasicAttributes("registered_ctx", null);
        nullOrSupport.get("registered_ctx").add("ou=Support");
        // A null value is or-ed with a literal value just like two literal values are.
        assertEquals("[bob, carl]", ids(ctx.search("", nullOrSupport, subtree)));
        // the base name alone selects its user
        assertEquals("[bob]", ids(ctx.search("bob", (Attributes) null, subtree)));
        ctx.close();
    }

    @Test
    void createWithoutRegisteredContextIsRefused() throws Exception
    {
        DirContext ctx = open(UAIJDBCFactory.class.getName());
        // The refusal surfaces as IllegalArgumentException, not as a NamingException.
        assertThrows(IllegalArgumentException.class,
            () -> ctx.createSubcontext("dora", new BasicAttributes("assigned_ctx", "cn=West")));
        ctx.close();
    }
}
