/*
 * Chains several naming enumerations into one, consuming them in list order; null entries are
 * skipped.
 */
package com.dralavik.jndi.hierarchy;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import com.dralavik.jndi.AbstractNamingEnumeration;

/**
 * Walks a list of naming enumerations one after the other; their
 * exceptions are passed on.
 */
class AggregateNamingEnumeration extends AbstractNamingEnumeration
{
  private ArrayList enumerations;
  private int current = 0;

  AggregateNamingEnumeration(ArrayList enumerations) {
    this.enumerations = enumerations;
  }

  public boolean hasMore() throws NamingException {
    // current only moves forward past null or exhausted enumerations, so it is left on the one
    // that has the next element.
    for (; current < enumerations.size(); current++) {
      NamingEnumeration ne = (NamingEnumeration) enumerations.get(current);
      if (ne != null && ne.hasMore())
        return true;
    }
    return false;
  }

  public Object next() throws NamingException {
    // hasMore also positions current, so next reads from the right enumeration.
    if (!hasMore())
      throw new NoSuchElementException();
    return ((NamingEnumeration) enumerations.get(current)).next();
  }

  public void close() throws NamingException {
    NamingException failure = null;
    // Every enumeration is closed even if one fails; the first failure is thrown after the loop.
    for (int i = 0; i < enumerations.size(); i++) {
      NamingEnumeration ne = (NamingEnumeration) enumerations.get(i);
      try {
        if (ne != null)
          ne.close();
      } catch (NamingException e) {
        if (failure == null)
          failure = e;
      }
    }
    if (failure != null)
      throw failure;
  }
}
