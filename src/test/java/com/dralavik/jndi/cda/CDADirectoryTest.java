/*
 * The set-up opens the root through the JDBC factory. It ensures attribute types o, ou, cn and
 * description (STRING) and manager (DN) exist. It then builds o=Tree with ou=A and ou=B under it
 * and cn=X under ou=A, and ou=B's manager names cn=X. Tests read this tree through each factory
 * and a cda: URL, and run searches in three scopes. They also resolve DN values to nodes, apply
 * batched modifications, and try rename and schema removal. Any test that changes the shared tree
 * restores it before it ends.
 */
package com.dralavik.jndi.cda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavik.TestDatabase;

import java.util.Hashtable;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The CDA directory through its factories; every CDA test shares one database (the schema cache is per JVM). */
class CDADirectoryTest
{
    private static DataSource ds;
    private static DirContext root;

    @BeforeAll
    static void tree() throws Exception
    {
        ds = TestDatabase.create("cda");
        root = open(CDAJDBCFactory.class.getName());
        DirContext schema = root.getSchema("");
        String[] names = {"o", "ou", "cn", "description"};
        for (int i = 0; i < names.length; i++)
        {
            // Binding a type that already exists throws, and the exception is ignored so the
            // set-up also works when the schema already holds the type.
            try { schema.bind(names[i], null, new BasicAttributes("syntax", "STRING")); }
            catch (javax.naming.NamingException alreadyThere) { }
        }
        try { schema.bind("manager", null, new BasicAttributes("syntax", "DN")); }
        catch (javax.naming.NamingException alreadyThere) { }
        // Parents are created before children, and each name is a full DN from the root.
        root.createSubcontext("o=Tree", new BasicAttributes("description", "top"));
        root.createSubcontext("ou=A,o=Tree", new BasicAttributes("description", "alpha"));
        root.createSubcontext("cn=X,ou=A,o=Tree", new BasicAttributes("description", "leaf"));
        // cn=X must exist before this call, since a DN value has to name an existing node.
        root.createSubcontext("ou=B,o=Tree", new BasicAttributes("manager", "cn=X,ou=A,o=Tree"));
    }

    /**
     * The environment carries the H2 URL and credentials and also the DataSource under
     * CDADataSourceFactory.DATA_SOURCE, so one helper serves all three factories. lookup("")
     * returns the root as a DirContext.
     */
    private static DirContext open(String factory) throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        env.put(Context.PROVIDER_URL, "jdbc:h2:mem:cda");
        env.put(Context.SECURITY_PRINCIPAL, "sa");
        env.put(Context.SECURITY_CREDENTIALS, "");
        env.put(CDADataSourceFactory.DATA_SOURCE, ds);
        return (DirContext) new InitialDirContext(env).lookup("");
    }

    /**
     * Accepts either search results or list entries. The TreeSet sorts the names so comparisons do
     * not depend on return order, and it merges duplicates.
     */
    private static TreeSet names(NamingEnumeration e) throws Exception
    {
        TreeSet names = new TreeSet();
        while (e.hasMore())
        {
            Object next = e.next();
            names.add(next instanceof SearchResult ? ((SearchResult) next).getName() : ((NameClassPair) next).getName());
        }
        e.close();
        return names;
    }

    @Test
    void eachFactoryAndTheCdaUrlReachTheTree() throws Exception
    {
        String[] factories = {CDAJDBCFactory.class.getName(), CDAFactory.class.getName(),
                              CDADataSourceFactory.class.getName()};
        for (int i = 0; i < factories.length; i++)
        {
            DirContext ctx = open(factories[i]);
            // Listed names are relative to o=Tree: ou=A rather than ou=A,o=Tree.
            assertEquals("[ou=A, ou=B]", names(ctx.list("o=Tree")).toString());
            assertEquals("alpha", ctx.getAttributes("ou=A,o=Tree").get("description").get());
            ctx.close();
        }
        // The part before # is the JNDI name of a DataSource and the part after is the DN where
        // the returned context starts, so cn=X below resolves to cn=X,ou=A,o=Tree.
        DirContext a = (DirContext) new InitialContext().lookup("cda://java:comp/env/jdbc/DataSource#ou=A,o=Tree");
        assertEquals("leaf", a.getAttributes("cn=X").get("description").get());
        a.close();
    }

    @Test
    void searchScopes() throws Exception
    {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        // The root may hold entries made by other CDA tests, so this checks with contains: o=Tree
        // is there, the deeper ou=A,o=Tree is not.
        TreeSet top = names(root.search("", (String) "", controls));
        assertTrue(top.contains("o=Tree") && !top.contains("ou=A,o=Tree"), top.toString());
        assertEquals("[ou=A, ou=B]", names(root.search("o=Tree", "", controls)).toString());
        controls.setSearchScope(SearchControls.OBJECT_SCOPE);
        // With an empty filter, an object-scope search returns no entry, neither for the root nor
        // for ou=A.
        assertEquals("[]", names(root.search("", "", controls)).toString());
        assertEquals("[]", names(root.search("ou=A,o=Tree", "", controls)).toString());
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // A subtree search includes the base itself, as the empty name, which the TreeSet sorts
        // first. Deeper entries are named relative to the base, for example cn=X,ou=A.
        assertEquals("[, cn=X,ou=A, ou=A, ou=B]", names(root.search("o=Tree", "", controls)).toString());
        // The filter *l* matches "alpha" (ou=A) and "leaf" (cn=X) but not "top". ou=B has no
        // description, so it does not match either.
        assertEquals("[cn=X,ou=A, ou=A]", names(root.search("o=Tree", "(description=*l*)", controls)).toString());
    }

    @Test
    void dnValuesAreNodes() throws Exception
    {
        // A DN-typed value comes back as a Context for the node it names, not as a string.
        Object manager = root.getAttributes("ou=B,o=Tree").get("manager").get();
        assertEquals("cn=X,ou=A,o=Tree", ((Context) manager).getNameInNamespace());
        // the context handed back stands for its node when written to another
        root.modifyAttributes("cn=X,ou=A,o=Tree", DirContext.ADD_ATTRIBUTE, new BasicAttributes("manager", manager));
        assertEquals("cn=X,ou=A,o=Tree", ((Context) root.getAttributes("cn=X,ou=A,o=Tree").get("manager").get()).getNameInNamespace());
        // The value is removed again so the shared tree is back as set up.
        root.modifyAttributes("cn=X,ou=A,o=Tree", DirContext.REMOVE_ATTRIBUTE, new BasicAttributes("manager", manager));
        ((Context) manager).close();
        // a DN value must name a node; a search on one finds who refers to it
        assertThrows(javax.naming.NameNotFoundException.class, () -> root.modifyAttributes("ou=A,o=Tree",
            DirContext.ADD_ATTRIBUTE, new BasicAttributes("manager", "cn=Nobody,o=Tree")));
        // An attribute-matching search for manager = cn=X's DN finds ou=B, named relative to
        // o=Tree. The null array means all attributes are returned.
        assertEquals("[ou=B]", names(root.search("o=Tree", new BasicAttributes("manager", "cn=X,ou=A,o=Tree"),
                                                 (String[]) null)).toString());
    }

    @Test
    void modificationsOfOneKindToOneAttributeAllApply() throws Exception
    {
        // cn=M is created with no attributes and destroyed in finally, so the shared tree is
        // unchanged whatever happens.
        root.createSubcontext("cn=M,ou=A,o=Tree", new BasicAttributes());
        try
        {
            root.modifyAttributes("cn=M,ou=A,o=Tree", new ModificationItem[] {
                new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("description", "one")),
                new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("description", "two"))});
            // Both ADD items for description take effect, leaving two values rather than only the
            // last one.
            assertEquals(2, root.getAttributes("cn=M,ou=A,o=Tree").get("description").size());
            root.modifyAttributes("cn=M,ou=A,o=Tree", new ModificationItem[] {
                new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("description", "one")),
                new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("description", "two"))});
            // Once both values are removed, the attribute itself is gone and get returns null.
            assertEquals(null, root.getAttributes("cn=M,ou=A,o=Tree").get("description"));
        }
        finally
        {
            root.destroySubcontext("cn=M,ou=A,o=Tree");
        }
    }

    @Test
    void renameAndSchemaChangesAreRefusedWhileInUse() throws Exception
    {
        // ou=A holds the child cn=X, which ou=B's manager names, and its rename is refused. ou=B
        // has no children, so it is renamed and then renamed back for the other tests.
        assertThrows(ContextNotEmptyException.class, () -> root.rename("ou=A,o=Tree", "ou=C,o=Tree"));
        root.rename("ou=B,o=Tree", "ou=D,o=Tree");
        assertTrue(names(root.list("o=Tree")).contains("ou=D"));
        root.rename("ou=D,o=Tree", "ou=B,o=Tree");
        DirContext schema = root.getSchema("");
        // The types ou and description are both in use, ou in entry names and description in
        // values, so removing either is refused.
        assertThrows(OperationNotSupportedException.class, () -> schema.unbind("ou"));
        assertThrows(OperationNotSupportedException.class, () -> schema.unbind("description"));
    }
}
