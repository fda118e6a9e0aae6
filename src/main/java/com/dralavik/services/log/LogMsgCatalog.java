package com.dralavik.services.log;

import java.util.Hashtable;
import java.util.MissingResourceException;

/**
 * Passes every call to the catalog class of the same name in com.dralavik.fs.logging.cat. It holds
 * no state of its own.
 */
public class LogMsgCatalog {

  /**
   * Extends the current cache of catalogs with the one specified.
   * @param h The hashtable to add to.
   * @param catalogName The name of the catalog.
   * @param parentClassLoader The parent class loader to use.
   * @throws MissingResourceException for a given catalog name
   */
  public static void extendCatalogMap(Hashtable h, String catalogName, ClassLoader parentClassLoader) throws MissingResourceException {
    com.dralavik.fs.logging.cat.LogMsgCatalog.extendCatalogMap(h, catalogName, parentClassLoader);
  }

  /**
   * Extends the current cache of catalogs with the one specified.
   * @param catalogName The name of the catalog.
   */
  public static void extendCatalogMap ( String catalogName) throws MissingResourceException, Exception {
    com.dralavik.fs.logging.cat.LogMsgCatalog.extendCatalogMap(catalogName);
  }

  /**
   * Extends the current cache of catalogs with the one specified,
   * using the context class loader of the current thread.
   * @param h The hashtable to add to.
   * @param catalogName The name of the catalog.
   * @throws MissingResourceException for a given catalog name
   */
  public static void extendCatalogMap(Hashtable h, String catalogName) throws MissingResourceException, Exception {
    // The parent loader is the current thread's context class loader. The result can therefore
    // differ between threads with different loaders.
    com.dralavik.fs.logging.cat.LogMsgCatalog.extendCatalogMap (h, catalogName, Thread.currentThread().getContextClassLoader());
  }

  /**
   * Clears the entire catalog map.
   */
  public static void clearCatalogMap() {
    com.dralavik.fs.logging.cat.LogMsgCatalog.clearCatalogMap();
  }


  /**
   * Loads the package name table catalog.
   */
  public static void main (String [] args) {
    try {
      // Loads the package name table catalog. A failure is printed, not rethrown, so main still
      // returns normally.
      extendCatalogMap("com.dralavik.services.log.PkgNameTable");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
