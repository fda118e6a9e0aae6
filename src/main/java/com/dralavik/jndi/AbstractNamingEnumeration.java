/*
 * Adapts NamingEnumeration to plain Enumeration for subclasses that implement hasMore and next.
 */
package com.dralavik.jndi;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Base of the naming enumerations: the <code>Enumeration</code> methods
 * are built on <code>hasMore()</code> and <code>next()</code>.
 */
public abstract class AbstractNamingEnumeration
    implements NamingEnumeration
{

    public boolean hasMoreElements()
    {
        try
        {
            return hasMore();
        }
        catch (NamingException e)
        {
            // Enumeration methods cannot throw NamingException, so a failure ends the enumeration
            // instead.
            return false;
        }
    }

    public Object nextElement()
    {
        try
        {
            return next();
        }
        catch (NamingException e)
        {
            // The naming failure is kept as the cause of the unchecked exception.
            NoSuchElementException x = new NoSuchElementException(e.toString());
            x.initCause(e);
            throw x;
        }
    }

}
