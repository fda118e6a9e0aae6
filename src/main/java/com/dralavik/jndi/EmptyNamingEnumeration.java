package com.dralavik.jndi;

import java.util.NoSuchElementException;

import javax.naming.NamingException;

/**
 * Returns no enumeration. This is a convenient helper class that
 * always returns <code>hasMoreElements()</code> as <code>false</code>
 * and <code>nextElement()</code> always throws
 * <code>NoSuchElementException</code>.
 */
public class EmptyNamingEnumeration
    extends AbstractNamingEnumeration2
{


    public Object next()
        throws NamingException
    {
        throw new NoSuchElementException();
    }


    /**
     * Both the NamingEnumeration and the Enumeration views always report no elements.
     */
    public boolean hasMore()
        throws NamingException
    {
        return false;
    }


    /**
     * Nothing is held, so closing does nothing whatever the check flag is.
     */
    public void close( boolean clean )
        throws NamingException
    {
    }

    public boolean hasMoreElements()
    {
        return false;
    }

    public Object nextElement()
    {
        throw new NoSuchElementException();
    }

}
