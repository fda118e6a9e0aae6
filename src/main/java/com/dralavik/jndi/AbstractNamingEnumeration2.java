package com.dralavik.jndi;

import javax.naming.NamingException;

/**
 * Same as AbstractNamingEnumeration, but with a closeable interface.
 */

public abstract class AbstractNamingEnumeration2 extends
  AbstractNamingEnumeration implements NamingEnumeration2 {
    /** Allows the client to close the enumerator prematurely. */
    public void close() throws NamingException {
	// The public close always reports an external caller, so implementations can tell it from
	// closing themselves.
	close(true);
    }
    /**
     * Used by the enumerator to close itself internally, but optionally also
     * to be closed externally.
     *
     * @param external true if called from outside.
     */
    public abstract void close(boolean external) throws NamingException;
}
