/*
 * Defers building an enumeration until hasMore or next is first called, then forwards to it.
 */
package com.dralavik.jndi.hierarchy;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import com.dralavik.jndi.AbstractNamingEnumeration;

/**
 * A naming enumeration that obtains its elements from <code>run()</code>
 * on first use; a null result is empty.
 */
abstract class DelayedNamingEnumeration extends AbstractNamingEnumeration
{
  private NamingEnumeration delegate;
  private boolean started = false;

  public abstract NamingEnumeration run() throws NamingException;

  private NamingEnumeration delegate() throws NamingException {
    if (!started) {
      // started is set before run, so run is called at most once, even when it returns null or
      // throws; later calls then see an empty enumeration.
      started = true;
      delegate = run();
    }
    return delegate;
  }

  public boolean hasMore() throws NamingException {
    NamingEnumeration ne = delegate();
    return ne != null && ne.hasMore();
  }

  public Object next() throws NamingException {
    NamingEnumeration ne = delegate();
    if (ne == null)
      throw new NoSuchElementException();
    return ne.next();
  }

  public void close() throws NamingException {
    if (delegate != null) {
      NamingEnumeration ne = delegate;
      // Clearing the field first makes a second close do nothing, and closing before first use
      // never calls run.
      delegate = null;
      ne.close();
    }
  }
}
