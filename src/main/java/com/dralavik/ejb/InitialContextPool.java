/*
 * Keeps a shared pool of JNDI InitialContext objects that callers borrow and return. A private
 * factory creates a new context when the pool needs one and closes contexts the pool discards.
 * checkout unwraps a creation failure back into its NamingException, and lookup pairs checkout
 * with checkin in a finally block.
 */
package com.dralavik.ejb;

import com.dralavik.fs.util.ObjectPool;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class InitialContextPool {

  // Public Methods

  public static InitialContext checkout() throws NamingException {

    try {
      return (InitialContext) pool.checkout();

    } catch (ObjectPool.CreateException e) {
      // The factory below stores the NamingException as the root cause, so this cast hands the
      // original error back to the caller.
      NamingException ne = (NamingException) e.getRootCause();
      throw ne;
    }
  }

  public static void checkin(InitialContext ctx) {
    // Null is skipped so a finally block can check in after a checkout that failed.
    if (ctx != null) {
      pool.checkin(ctx);
    }
  }

  /**
   * Looks up the given jndi entry using a pooled context.
   * 
   * @param entry jndi entry
   */
  public static Object lookup(String entry) throws NamingException {

    InitialContext ctx = null;
    try {
      ctx = checkout();
      return ctx.lookup(entry);
    } finally {
      checkin(ctx);
    }
  }

  /* package */static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      // Turns a missing class into an Error so the static pool field can be initialized without a
      // checked exception.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  // Private Constructor

  private InitialContextPool() {
  }

  // Private Class

  private static final class InitialContextFactory implements
    ObjectPool.ObjectFactory {

    public Object create() throws ObjectPool.CreateException {

      try {
        return new InitialContext();

      } catch (NamingException e) {
        ObjectPool.CreateException e2 = new ObjectPool.CreateException();
        e2.setRootCause(e);
        throw e2;
      }
    }

    public void remove(Object obj) throws ObjectPool.RemoveException {

      try {
        ((Context) obj).close();

      } catch (NamingException e) {
        ObjectPool.RemoveException e2 = new ObjectPool.RemoveException();
        e2.setRootCause(e);
        throw e2;
      }
    }
  }

  // Private Data

  private static ObjectPool pool = new ObjectPool(
    new InitialContextFactory(), classForName("javax.naming.InitialContext"),
    Integer.MAX_VALUE);

}
