package com.dralavik.jndi;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Extends <code>NamingEnumeration</code> to provide a way of cleaning
 * up after a partial enumeration.
 * <p>
 * Whenever you obtain an enumeration from an operation that might
 * require resource locking (e.g. search operation), you need to go
 * through the enumeration, otherwise the resource being locked might
 * not be released. For example, if you search all rows in a table
 * but exit the enumeration before reaching the last results, you
 * might have locked all the rows in the table.
 * <p>
 * This interface provides a method for closing the enumeration, either
 * after you're done with it, or before you reach the last element.
 */
public interface NamingEnumeration2
    extends NamingEnumeration
{

    /**
     * Close the enumeration. If the enumeration contains an instance
     * of <code>Context</code>, as for example when fetching subcontexts,
     * it may be necessary to close those enumerations as well.
     * This method should also be called whenever the enumeration is
     * abandoned. In some cases it may not be called but is called by
     * the enumeration itself.
     *
     * @param check If true, throw exception for pending
     *              elements (close will fail).
     * @exception NamingException If contained enumerations contain
     *                            pending elements.
     */
    public void close( boolean check )
        throws NamingException;

}
