/*
 * Supplies a JNDI initial context whose lookups turn any non-empty name into an HACCDANode built
 * from the same environment and the name's string form, while an empty name yields a fresh initial
 * context with that environment.
 */
package com.dralavik.jndi.hierarchy.hac;

import com.dralavik.jndi.AbstractContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class HACFactory implements InitialContextFactory {
    public HACFactory() {
    }

    public Context getInitialContext(Hashtable environment) throws NamingException {
        return new MyInitialContext(environment);
    }

    /**
     * Only the two lookup methods are overridden here; every other Context operation comes from
     * AbstractContext.
     */
    private static class MyInitialContext extends AbstractContext {
        MyInitialContext(Hashtable env) throws NamingException {
            super(env);
        }

        public Object lookup(Name name) throws NamingException {
            if (name.size() == 0) {
                return new MyInitialContext(environment);
            } else {
                return new HACCDANode(environment, name.toString());
            }
        }

        public Object lookup(String name) throws NamingException {
            if (name.length() == 0) {
                return new MyInitialContext(environment);
            } else {
                return new HACCDANode(environment, name);
            }
        }
    }
}
