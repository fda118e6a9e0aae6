package com.dralavik.jndi;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Name parser to be used for this JNDI context.
 *
 */

public interface DBNameParser extends NameParser2 {
    /**
     * Normalizes a name passed to this context.
     * @param name Name to normalize
     *
     * @return normalized name
     *
     * @exception NamingException if the name cannot be normalized
     */
    String normalize(String name)
        throws NamingException;

    /**
     * Normalizes a name passed to this context.
     * @param name Name to normalize
     *
     * @return normalized name
     *
     * @exception NamingException if the name cannot be normalized
     */
    Name normalize(Name name)
        throws NamingException;
}
