package com.dralavik.util.sort;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
  * ExtendSortables registers additional sortable types under a key.
  *	A key must not map to a predefined sortable type. 
  *	The value of the key parameter maps to a class that implements
  *	compareTo(MyClass M) and can be initialized by a constructor that has a 
  * 	single string argument. 
  */

public class ExtendSortables {
	/**
	 * Reads a different property name than Constants.DEBUG, so the two are switched on separately.
	 */
	public  static final boolean DEBUG =  Boolean.getBoolean("com.dralavik.util.sort.debug");

    
    /**
     * All three tables are keyed by the trimmed, upper-cased key and shared by every caller of
     * this class.
     */
    private static Hashtable sortables = new Hashtable(5);

    private static Hashtable constructors = new Hashtable(5);
    private static Hashtable compareToMethods = new Hashtable(5);

    /**
     * registerSortable -- uses the class loader of ExtendSortables
     * 
     * @parm String key - sortable type key
     * @return boolean 
     */ 
    public static synchronized  boolean registerSortable (String key, String kcode)
	throws Exception {
	
	// The Class is looked up once and cached in sortablesClass. The method is synchronized, so the
	// cache is set only once.
	ClassLoader xloader =  (sortablesClass == null ) 
	    ?  (sortablesClass = classForName("com.dralavik.util.sort.ExtendSortables")).getClassLoader()
	    : sortablesClass.getClassLoader();
	
	return 	registerSortable(key, kcode, xloader);

    }
	
   
	
	
    static  Class sortablesClass  = null;
    /**
     * registerSortable 
     * 
     * @parm key String  sortable type key
     * 
     * @return boolean true -- succesfully registered
     */ 

    public static synchronized boolean registerSortable (String key, String kcode, ClassLoader xloader) 
	throws Exception {
	
	String keyArg = key;
	key = key.trim().toUpperCase();
	// Built-in names are rejected, including date types written with a separator, because
	// sortDataTypeInt strips the separator.
	int sortInt = Constants.sortDataTypeInt(key);
	
	// Disallow KEY = pre-defined datatype 
	if (sortInt != Constants.UNDEFINED) {
	    throw new Exception ("Error: key = "+keyArg+" maps to a  predefined sortable object");
	}
	
	// test for resetting mappings 
	String checkResetting  = (String)sortables.get(key);
	// Only re-registering the same class is an error. A different class under an existing key
	// replaces the earlier one.
	if (kcode.equals(checkResetting))
	    {
		throw new Exception (
				     "Error: key = "+keyArg+ " pre-registered to class = "+
				     checkResetting);
		
	    }	 
	// The name is stored before the class is checked. If registerRest throws, sortables holds the
	// new name while the other two tables keep their earlier entries.
	sortables.put(key,kcode);
	registerRest(key,kcode, xloader);
	
        return true;
    }
    
    // process anonymous sortable's helper
    // locate constructor that takes string as arg.
    // 
    private static void registerRest (String key, String kcode, ClassLoader loader) 
	throws Exception {
	Class clazz = Class.forName(kcode,true,loader);
	
	
	Class[] constructorArgTypes = {Class.forName("java.lang.String")};
	

	// The class needs a public constructor taking one String, or NoSuchMethodException is thrown.
	Constructor c = clazz.getConstructor(constructorArgTypes);
	constructors.put(key,c);

	Class[] paramTypes = {clazz};
	// getMethod matches the parameter type exactly, so compareTo must be public and take the class
	// itself, and a compareTo(Object) alone is not found. It must return int, which compare
	// unboxes.
	Method m = clazz.getMethod("compareTo",paramTypes);
	compareToMethods.put(key,m);
	

    }


    private static Method getCompareToMethod (String key) {
	return  (Method)compareToMethods.get(key);

    }

    private static Constructor getSortableConstructor(final String key) {
	Constructor c = (Constructor)constructors.get(key);
	return c;
    }

    public static  Object newInstance  (final String key, final String datastr) 
	throws Exception {

	// An unregistered key gives a null constructor and a NullPointerException.
	Constructor c = getSortableConstructor(key.trim().toUpperCase());

	Object[] args = new Object[] {datastr};
	 return (c.newInstance(args));
    }
   
    public static int compare (String key, Object sortable, Object compareToSortable) 
    throws Exception {

	Method  cMethod  = getCompareToMethod(key.trim().toUpperCase()); 
	Object[]  args = new Object[] {compareToSortable};
      
	// Exceptions thrown inside compareTo arrive wrapped in InvocationTargetException.
	return ((Integer)(cMethod.invoke(sortable,args))).intValue();

    }

    static Class classForName(String cname) {
	try {
	    return Class.forName(cname);
	} catch(ClassNotFoundException cnf) {
	    throw new NoClassDefFoundError(cnf.getMessage());
	}
    }

    
}// ExtendSortable
