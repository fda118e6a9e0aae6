/*
 * Opens directories through OracleFactory subclasses on the database created as cda.
 * UAIOracleFactory passes the DataSource and transaction factory that OracleFactory supplies on to
 * a UAIDataSourceFactory; com.dralavik.jndi.cda.CDAOracleFactory is named by its class string.
 * Both factories take the JDBC URL, user, password and connection limit from the environment that
 * env builds.
 */
package com.dralavik.jndi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dralavik.OracleDatabase;
import com.dralavik.jndi.uai.UAIDataSourceFactory;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** OracleFactory, with the one-line subclass a caller writes, and CDAOracleFactory, on the Oracle stand-in. */
class OracleFactoryTest
{
    /** A UAI directory over Oracle's connection cache. */
    public static class UAIOracleFactory extends OracleFactory
    {
        protected Context getInitialContext(Hashtable env, DataSource ds, UserTransactionFactory utf)
            throws javax.naming.NamingException
        {
            // open passes the environment, DataSource and UserTransactionFactory it received from
            // OracleFactory on to getInitialContext inside the anonymous UAIDataSourceFactory, and
            // the context that comes back is returned as this factory's own.
            return new UAIDataSourceFactory() { Context open() throws javax.naming.NamingException {
                return getInitialContext(env, ds, utf); } }.open();
        }
    }

    private static Hashtable env(String factory, String url)
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, "sa");
        env.put(Context.SECURITY_CREDENTIALS, "");
        // Sets a limit of 2 connections through OracleFactory.MAX_CONNECTIONS, next to user sa and
        // an empty password.
        env.put(OracleFactory.MAX_CONNECTIONS, "2");
        return env;
    }

    @Test
    void directoriesOpenThroughOraclesConnectionCache() throws Exception
    {
        // the CDA schema is cached per JVM: every CDA test shares the database "cda"
        OracleDatabase.create("cda");
        // The UAI round trip stores registered_ctx on a new entry named olga and reads the same
        // value back through getAttributes.
        DirContext uai = new InitialDirContext(env(UAIOracleFactory.class.getName(), "jdbc:oracle:thin:@localhost:1521:EDX"));
        uai.createSubcontext("olga", new BasicAttributes("registered_ctx", "ou=Ops"));
        assertEquals("ou=Ops", uai.getAttributes("olga").get("registered_ctx").get());
        uai.close();

        DirContext cda = new InitialDirContext(env("com.dralavik.jndi.cda.CDAOracleFactory",
                                                   "jdbc:oracle:thin:@localhost:1521:EDX"));
        DirContext schema = cda.getSchema("");
        // If 'ou' is already in the schema from an earlier use of the shared database, bind throws
        // and the existing entry is used instead.
        try { schema.bind("ou", null, new BasicAttributes("syntax", "STRING")); }
        catch (javax.naming.NamingException alreadyThere) { }
        cda.createSubcontext("ou=Ops");
        assertEquals("ou=Ops", ((Context) cda.lookup("ou=Ops")).getNameInNamespace());
        // The same factory is refused with ConfigurationException when given a jdbc:h2 URL instead
        // of the jdbc:oracle:thin URL used above.
        assertThrows(ConfigurationException.class, () -> new InitialDirContext(
            env("com.dralavik.jndi.cda.CDAOracleFactory", "jdbc:h2:mem:cda")));
    }
}
