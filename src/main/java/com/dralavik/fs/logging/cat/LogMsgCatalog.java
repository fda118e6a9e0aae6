package com.dralavik.fs.logging.cat;

import com.dralavik.fs.util.DebugStream;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
* Stores log message templates.  Catalog IDs are mapped to catalog bundle
* names by the PkgNameTable.properties file; a catalog must be listed there
* before it can be obtained with getCat().
* 
* Message IDs are formatted with at least four digits.
*
* For example:
*  1. PkgNameTable.properties
*     java.util.ResourceBundle is used to lookup a PkgNameTable.properties file
*     and add it to memory.  It determines the bundle name of the
*     message catalog at run time.
*     (i.e., 20=com.someOrg.SomeProduct.SomeCatalog resolves to the bundle
*     com.someOrg.SomeProduct.SomeCatalog.LogMsgCatalog)
*
*  2. com.someOrg.SomeProduct.SomeCatalog.LogMsgCatalog.properties  
*      0001=cannot find file
*      0002=cannot locate file {0} from class {1} under {2}
*      
*     LogMsgCatalog aLc = LogMsgCatalog.getCat("20");
*     String text = aLc.getMsgText(2, args);
**/
public final class LogMsgCatalog 
{
   /**
      Hashtable used to store the catalog ID as key, and the bundle name
      (or the loaded LogMsgCatalog) as value
   **/
   private static Hashtable cat_hash = new Hashtable();  
   private static final String PKG_NAME_TABLE = "com.dralavik.fs.logging.cat.PkgNameTable";
   private static final String MSG_CATALOG_NAME = "LogMsgCatalog";
   /**
    * Read once at class load. It is true only when the system property
    * com.dralavik.fs.logging.cat.debug is "true", ignoring case, and it gates print().
    */
   private static final boolean DEBUG =
      (java.lang.Boolean.getBoolean("com.dralavik.fs.logging.cat.debug"))? true : false;

   // message IDs are padded to at least format_size digits
   private static int format_size = 4;
   /**
    * One formatter is shared by every catalog instance and every call to msgId().
    */
   private static NumberFormat number_formatter = new DecimalFormat();
   private String name;
   private ResourceBundle bundle;

  /**
   * This block must stay below the static fields. Static initializers run in source order, so
   * moving it up would run init() before cat_hash and number_formatter exist.
   */
  static 
  {
     init();
  }

  static void init()
  {
      // With grouping off and four minimum digits, 2 formats as "0002" and 12345 as "12345", not
      // "12,345".
      number_formatter.setGroupingUsed (false);  
      number_formatter.setMinimumIntegerDigits(format_size);  

      // A failure here is only logged. The map then stays empty and getCat() returns null for
      // every ID.
      try
      {
          // extend the catalog defined in the catalog properties
          extendCatalogMap(cat_hash, PKG_NAME_TABLE);
      }
      catch(Exception e)
      {
         e.printStackTrace(DebugStream.debugLog());
      }
  }
  
  /**
     Prints every catalog listed in the name table with its messages.
  **/
  public static void main(String [] args)
  {
   // use java.util.ResourceBundle to lookup a PkgNameTable.properties file
   // and add it to memory.  It determines the name of the
   // message catalog at run time. i.e.,
   // 20=com.someOrg.SomeProduct.SomeCatalog
   ResourceBundle pkgNameTable =
       ResourceBundle.getBundle(PKG_NAME_TABLE);
   Enumeration enumtr = pkgNameTable.getKeys();

   while ( enumtr.hasMoreElements() )
   {
      String cat_id = (String) enumtr.nextElement();
      ClassLoader classLoader = null;
      // The class is resolved only for its class loader, which is used to read the name table.
      if ( logMsgCatalogClass == null )
      {
          logMsgCatalogClass = classForName("com.dralavik.fs.logging.cat.LogMsgCatalog");
       }
      classLoader = logMsgCatalogClass.getClassLoader();
      // For example, the entry 20=com.someOrg.SomeProduct.SomeCatalog gives
      // com.someOrg.SomeProduct.SomeCatalog.LogMsgCatalog.
      String catName = getBundleName(PKG_NAME_TABLE, cat_id, classLoader);
      ResourceBundle catBundle = null;
      try 
      {
         catBundle = ResourceBundle.getBundle(catName);
      }
      catch (MissingResourceException mre) 
      {
         mre.printStackTrace(DebugStream.debugLog());
         System.out.println("# " + cat_id + " unable to locate " + catName);
         continue;
      }
      catch (Exception e) 
      {
         e.printStackTrace(DebugStream.debugLog());
         e.printStackTrace();
         continue;
      }
      System.out.println("# " + cat_id + " is " + catName);
      Enumeration catEnumtr = catBundle.getKeys();
      while ( catEnumtr.hasMoreElements() ) 
      {
         String label = (String) catEnumtr.nextElement();
         String text = catBundle.getString(label);
         // The printed key joins the catalog ID and the message key, so "20" and "0002" print as
         // 200002.
         System.out.println("\t" + cat_id + label + " -> " + text);
      }
   }
  }

  
   /**
      Used to clear all catalog
   **/
   public static void clearCatalogMap()
   {
      // clears the current catalog
      cat_hash.clear();
   }

  /**
      Extends the catalog map with catalog based on specify properties. 
      (Catalog with same catalog ids will overwrite existing catalog/
      packagename mapping)
   **/
  public static void extendCatalogMap( Hashtable cat_hash, String catalog_properties_name)
      throws MissingResourceException, java.lang.Exception

  {
      Thread thread = Thread.currentThread();
      // Uses the thread context class loader, so the result can differ between threads with
      // different loaders.
      extendCatalogMap( cat_hash, catalog_properties_name, thread.getContextClassLoader() ); 
  }

  /**
     This method reads a property file to build a mapping between
     catalog IDs and packagenames.  A catalog must be included in this
     list (PkgNameTable.properties) before a catalog can be accessed
     via the LogMsgCatalog.getCat( code ) API.
   **/
   public static void extendCatalogMap( Hashtable cat_hash, String catalog_properties_name,
      ClassLoader classLoader )
       throws MissingResourceException
   {
                                                                                
      ResourceBundle catalog_property_file =
          ResourceBundle.getBundle(catalog_properties_name,Locale.getDefault(),classLoader);
                                                                                
      if (catalog_property_file == null)
      {
          print("LogMsgCatalog: " + catalog_properties_name + " not found");
          return;
       }

      String cat_id, catalog_name;
      Enumeration enumtr = catalog_property_file.getKeys();
      while ( enumtr.hasMoreElements() )
      {
          cat_id = (String) enumtr.nextElement();
          catalog_name = getBundleName( catalog_properties_name, cat_id, classLoader ); 
          // A later table with the same ID overwrites the entry. That includes an already loaded
          // LogMsgCatalog, which the next getCat() then reloads.
          cat_hash.put ( cat_id, catalog_name);
       }
    }

    /** 
       Adds the catalogs listed in the given name table to the Catalog Map.
    **/
    public static void extendCatalogMap(String catalog_properties_name)
        throws MissingResourceException, java.lang.Exception
    {
        extendCatalogMap(cat_hash,catalog_properties_name);
     }
  /**
     Creates a catalog for the given catalog ID and message bundle.
  **/
  private LogMsgCatalog(String name, ResourceBundle b)
  {
    this.name = name;
    bundle = b;
  }
  /**
     Takes and int, converts it to string, and formats the ID.
  **/
  private static String msgId(int id)
  {
    // For example, 7 gives "0007".
    return number_formatter.format(id);
  }

  private static String formatException(Object e)
  {
    return new LogExceptionWrapper( (Exception) e ).toString();
  }
  /**
      Get the bundle name from the name table by look up the key with $logMsgCatalogName as suffix 
   **/
   private static String getBundleName( String name_table, String key, ClassLoader classLoader )
   {
       ResourceBundle pkgNameTable = null;
       Locale l = Locale.getDefault();
       pkgNameTable = ResourceBundle.getBundle(name_table, l, classLoader);
       String name = pkgNameTable.getString(key);
       // The name table gives only the package, so "com.someOrg.SomeCatalog" becomes
       // "com.someOrg.SomeCatalog.LogMsgCatalog".
       return name + "." + MSG_CATALOG_NAME;
    }

  static Class logMsgCatalogClass;

  /**
    Obtain catalog instance.  Take a catalog ID (string) and use it to get
    the catalog name value (string).  An instance of LogMsgCatalog is created
    which takes the CatalogName.properties file and creates a
    ResourceBundle.
  **/
  public static LogMsgCatalog getCat(String key )
  {
      Thread currentThread = Thread.currentThread();
      ClassLoader classLoader =
          currentThread.getContextClassLoader();
      return getCat(key, classLoader );
  }
  /**
    Obtain catalog instance for a catalog ID, loading its bundle through the
    given class loader on first use.  Returns null for an unknown catalog ID.
  */
  public static LogMsgCatalog getCat(String key, ClassLoader classLoader)
  {
    // The value is a bundle name String until first use and a LogMsgCatalog after. An unknown ID
    // yields null, which casts without error, so null is returned.
    Object cat = cat_hash.get(key);
    try 
    {
        return (LogMsgCatalog) cat;
    } 
    catch (ClassCastException cce) 
    {
        // Not loaded yet: the map still holds the bundle name
        String bundleName = (String) cat;
        Locale l = Locale.getDefault();
        print("BundleName: " + bundleName);
        // getBundle throws MissingResourceException when no bundle matches, and that exception
        // reaches the caller.
        ResourceBundle b = ResourceBundle.getBundle(bundleName, l, classLoader);
        if (b == null) 
        {
            print("No ResourceBundle loaded for " + bundleName);
        }
        LogMsgCatalog c = new LogMsgCatalog(key, b);
        // Replacing the name with the instance skips loading on later calls. The loader of the
        // first call decides the bundle for all callers.
        cat_hash.put (key, c);
        return c;
    }
  }
  /**
    Obtain message code.  Takes an int and calls LogMsgCatalog.msgId
    to format message
  **/
  public  String getMsgCode(int id)
  {
    // For example, name "20" and id 2 give "200002".
    return name + msgId(id);
  }
  /**
    Obtain message text, based on parameter code.  Takes an int and
    calls msgId to format the message key
  **/
  public  String getMsgText(int id)
  {
    String key = msgId(id);
    String msg;
    try
    {
        // A missing key yields "problem with <name>: <key>" instead of an exception.
        msg = bundle.getString(key);
    }
    catch (Exception e)
    {
        e.printStackTrace(DebugStream.debugLog());
        msg = "problem with " + name + ": " + key;
    }

    return msg;
  }
  /**
    Obtain message text, based on parameter code and parameter
    list (Serialized Object Array).  Calls getMsgText and
    LogExceptionWrapper. Parameter list is an array of objects
    that implement Serializable.
   * <p>
    Throwable objects are treated specially, and formatted
    into String objects consisting of the throw message and the callstack
    "as is".
  **/
  public  String getMsgText(int id, Serializable [] fmtArgs)
  {
    String msgText = getMsgText(id);
    // With no arguments the template is returned unformatted, so any {n} and quotes stay as
    // written.
    if (null == fmtArgs)
    {
        return msgText;
     }

    // Before passing to the MessageFormat.format, run thru array and format Exceptions.
    // A given argument might not be an exception, but might just be a String.
    for (int ii = 0; ii < fmtArgs.length; ii++)
    {
        // The caller's array is changed in place: each Throwable in it becomes a String.
        if (fmtArgs[ii] instanceof Throwable)
        {
            fmtArgs[ii] = new LogExceptionWrapper((Throwable)fmtArgs[ii]).toString();
         }
     }

     try
     {
         // MessageFormat treats single quotes as escapes. A bad pattern returns the exception text
         // in place of the message.
         MessageFormat mf = new MessageFormat(msgText);
         msgText = mf.format(fmtArgs);
      } 
      catch (Exception e)
      {
         e.printStackTrace(DebugStream.debugLog());
         msgText = e.toString();
       }
      return msgText;
  }

   protected static void print(String messageText)
   {
      if (DEBUG)
      {
          System.out.println(messageText);
       }
   }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
     */
    static Class classForName (String className)
    {
         Class clazz = null;
         try
         {
             clazz = Class.forName (className);
          }
         catch(ClassNotFoundException e)
         {
             throw new NoClassDefFoundError(e.getMessage());
          }
         return clazz;
     }
}
