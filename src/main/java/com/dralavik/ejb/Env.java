package com.dralavik.ejb;

import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Gets values to some commonly used environment entries.
 */
public final class Env {

  // Public Methods

  /**
   * Gets environment entry value with the given name. Use this method if you
   * want a none commonly used environment entry.
   * 
   * @param name environment entry name
   * @throws NamingException if unable to find environment entry
   */
  public static Object getValue(String name) throws NamingException {
    // Checkin in finally returns the context even if lookup throws; a null ctx after a failed
    // checkout is ignored.
    InitialContext ctx = null;
    try {
      ctx = (InitialContext) InitialContextPool.checkout();
      // Names are relative to the component environment, so "foo" becomes "java:comp/env/foo".
      return ctx.lookup(_ENV_CTX + name);
    } finally {
      InitialContextPool.checkin(ctx);
    }
  }

  /**
   * Gets a boolean environment entry value with the given name.
   * 
   * @param name environment entry name
   */
  public static boolean getBooleanValue(String name) {
    // Any failure, including a missing entry or a non-Boolean value, yields false.
    boolean value = false;
    try {
      value = ((Boolean) getValue(name)).booleanValue();
    } catch (Exception ignore) {
    }
    return value;
  }

  /**
   * Gets a String environment entry value with the given name.
   * 
   * @param name environment entry name
   */
  public static String getStringValue(String name) {
    // Any failure yields null.
    String value = null;
    try {
      value = (String) getValue(name);
    } catch (Exception ignore) {
    }
    return value;
  }

  /**
   * Gets a long environment entry value with the given name.
   * 
   * @param name environment entry name
   */
  public static long getLongValue(String name) {
    // Any failure, including a non-Long value, yields 0.
    long value = 0;
    try {
      value = ((Long) getValue(name)).longValue();
    } catch (Exception ignore) {
    }
    return value;
  }

  /**
   * Gets JVM system properties.
   */
  public static Properties getSysProperties() {
    return System.getProperties();
  }

  /**
   * Gets JVM system property.
   */
  public static String getSysProperty(String key) {
    return System.getProperty(key);
  }

  /**
   * Gets JVM system property.
   */
  public static String getSysProperty(String key, String def) {
    return System.getProperty(key, def);
  }

  // Private Data

  private static final String _ENV_CTX = "java:comp/env/";

}
