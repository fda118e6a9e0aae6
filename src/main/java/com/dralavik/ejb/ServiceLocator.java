package com.dralavik.ejb;

import com.dralavik.util.SoftHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import javax.ejb.EJBHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class ServiceLocator {

  // Public
  public ServiceLocator() {
  }

  // Public Methods

  public EJBHome getEJBHome(String name, Class homeClass) throws NamingException {
    return (EJBHome) PortableRemoteObject.narrow(lookup(name), homeClass);
  }

  /**
   * Looks up the given JNDI name. When caching is enabled, results are cached
   * per class loader.
   */
  public Object lookup(String name) throws NamingException {
    // Caching is off unless com.dralavik.ejb.cache is true; every call then goes to JNDI.
    if (!CACHE) {
      return jndiLookup(name);
    }

    ClassLoader loader = null;
    Map cache = null;

    // try to obtain the classloader:
    if (name.startsWith("java:comp/env/")) {
      // java:comp/env names resolve per component, so their cache is keyed by the context class
      // loader.
      loader = Thread.currentThread().getContextClassLoader();
    }

    // If we don't have one yet, use the system loader
    if (loader == null) {
      // Other names, or a thread with no context loader, share the system loader's cache.
      loader = ClassLoader.getSystemClassLoader();
    }

    // read and create the per-loader entry under the lock
    synchronized (jndiCache) {
      // WeakHashMap keys let a loader's cache be dropped once the loader is unreachable. The lock
      // covers get-then-put so two threads never create separate maps for one loader.
      cache = (Map) jndiCache.get(loader);
      if (cache == null) {
        cache = new SoftHashMap();
        jndiCache.put(loader, cache);
      }
    }

    Object serviceRef;
    synchronized (cache) {
      serviceRef = cache.get(name);
    }
    // Two threads may both miss and both look up; the last put wins.
    if (serviceRef == null) {
      // do the actual op (maybe more than once)
      serviceRef = jndiLookup(name);

      // store that one away, synchronized
      synchronized (cache) {
        cache.put(name, serviceRef);
      }
    }
    // return the service reference
    return serviceRef;
  }

  // Private Methods

  private Object jndiLookup(String name) throws NamingException {

    InitialContext ctx = null;
    try {
      ctx = InitialContextPool.checkout();
      return ctx.lookup(name);
    } finally {
      InitialContextPool.checkin(ctx);
    }
  }

  // Private Data
  private static Map jndiCache = new WeakHashMap();
  private final static boolean DEBUG = Boolean.getBoolean("com.dralavik.ejb.debug");
  private final static boolean CACHE = Boolean.getBoolean("com.dralavik.ejb.cache");
}
