package com.dralavik.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class Factory {

  // Public Methods

  /**
   * Finds an EJB Object Home that can be used to create EJB Objects.
   * 
   * @param name of EJB Object Home used for a JNDI lookup. The name is
   * typically packageName.HomeName, for example, com.dralavik.foo.FooHome
   * @param homeClass is the EJB Object Home class
   * @throws IllegalArgumentException if passed parameter values are null
   * @throws NamingException if fails to look up EJB Object Home
   */
  public static EJBHome getEJBHome(String name, Class homeClass)
    throws NamingException {

    if (name == null || homeClass == null) {
      throw new IllegalArgumentException();
    }

    // Delegates to the shared locator, which caches only when com.dralavik.ejb.cache is true.
    return locator.getEJBHome(name, homeClass);
  }

  /**
   * Narrows an EJBObject to the given type.
   * 
   * @param obj an argument passed to this method has typically type EJBObject.
   * In any case, it must be a type accepted by narrow(java.lang.Object, Class)
   * method of javax.rmi.PortableRemoteObject class
   * @param narrowType of the narrow object to use for narrowing
   * @return narrowed object
   * @throws RemoteException
   */
  public static Object narrow(EJBObject obj, Class narrowType)
    throws RemoteException {

    // Uses the RMI-IIOP narrow rather than a plain cast.
    return PortableRemoteObject.narrow(obj, narrowType);
  }

  /**
   * Removes the target EJB Object referenced by the given handle. Note that
   * throwing RemoveException may be a normal case if an EJB created by the
   * handle is already removed. Any other failure is reported as
   * RemoveException.
   * 
   * @param handle of target EJB Object to remove
   * @throws IllegalArgumentException if passed parameter value is null
   * @throws RemoteException
   * @throws RemoveException if can not remove the target EJB Object including
   * removal of already removed target EJB Object
   */
  public static void remove(Handle handle) throws RemoteException,
    RemoveException {

    if (handle == null) {
      throw new IllegalArgumentException();
    }

    // RemoveException and RemoteException pass through unchanged. Anything else, errors included,
    // becomes a RemoveException carrying only t.toString().
    try {
      EJBObject ejb = handle.getEJBObject();
      ejb.remove();
    } catch (RemoveException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Throwable t) {
      if (DEBUG) {
        // The original stack trace is lost in the wrapping, so it is printed only when
        // com.dralavik.ejb.debug is set.
        t.printStackTrace();
      }
      throw new RemoveException(t.toString());
    }
  }

  // Private Constructor

  private Factory() {
  }

  // Main

  public static void main(String args[]) {
    if (args.length < 1) {
      System.out.println("Usage: java com.dralavik.ejb.Factory jndi_name");
      // Exits with status 0 even when the argument is missing.
      System.exit(0);
    }
    try {
      InitialContext ctx = new InitialContext();
      Object obj = ctx.lookup(args[0]);
      EJBHome home = (EJBHome) obj;
      EJBMetaData ejb = home.getEJBMetaData();
      System.out.println("-----");
      System.out.println("EJB Name          = " + args[0]);
      System.out.println("Home Interface    = "
        + ejb.getHomeInterfaceClass().getName());
      System.out.println("Remote Interface  = "
        + ejb.getRemoteInterfaceClass().getName());
      if (ejb.isSession()) {
        System.out.println("Session Type      = "
          + (ejb.isStatelessSession() ? "stateless" : "statefull"));
      } else {
        // Not a session bean, so it has a primary key class.
        System.out.println("Primary Key Class = "
          + ejb.getPrimaryKeyClass().getName());
      }
      System.out.println("-----");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  // Private Data

  private static final boolean DEBUG = Boolean
    .getBoolean("com.dralavik.ejb.debug");

  /**
   * One locator is shared by all callers.
   */
  private static final ServiceLocator locator = new ServiceLocator();
}
