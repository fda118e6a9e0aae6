/*
 * Resolves names two ways: lookup reads a system property, while jndi_lookup queries a JNDI
 * context. When jms.initial.factory is unset, jndi_lookup uses a lazily created InitialContext;
 * otherwise it loads that class by reflection, builds a context object from it and caches a
 * reflective lookup method. Both setup paths use double-checked locking on the NameUtil Class
 * object, and cached state is shared by all callers. Failures other than CommunicationException
 * are logged via DebugStream and yield null.
 */
package com.dralavik.fs.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class NameUtil
{

	private static InitialContext context = null;
	private static final String NO_DEFAULT_NAME = null;

	/**
	 * Read once at class initialisation, so later changes to these properties have no effect.
	 */
	private static final String ctxClassStr = System.getProperty("jms.initial.factory");
	private static final String ctxProvider = System.getProperty("jms.provider.url");
	private static Method lookupMethod = null;
	private static Object ctxObj = null;
        
        // lazily loaded Class objects, resolved by name
        static Class nameUtilClass;
        static Class hashtableClass;
        static Class contextClass;
        static Class stringClass;

	public static String lookup(String namekey)
	{
		return lookup(namekey, NO_DEFAULT_NAME);
	}

	public static String lookup(String jndiName, String defaultName)
	{
		// Returns defaultName when the property is unset; the one-argument form passes null.
		return System.getProperty(jndiName, defaultName);
	}

	public static Object jndi_lookup(String namekey) throws CommunicationException
	{
		Object retobj = NO_DEFAULT_NAME;
		try {
			if (ctxClassStr == null) {
				// lookup through the internal jndi server
				if (context == null)
                                {
                                  synchronized (nameUtilClass==null?(nameUtilClass=loadClass("com.dralavik.fs.util.NameUtil")):nameUtilClass) {
					// Rechecked inside the lock so only one thread creates the context.
					if (context == null)
						context = new InitialContext();
                                  }
                                }
				retobj = context.lookup(namekey);
			} else {
				// Once set, later calls skip this block and reuse ctxObj.
				if (lookupMethod == null) {
                                  synchronized (nameUtilClass==null?(nameUtilClass=loadClass("com.dralavik.fs.util.NameUtil")):nameUtilClass) {
					if (lookupMethod == null) {
                                          Class ctxClass = Class.forName(ctxClassStr);
                                          try {
                                            Constructor ctor = ctxClass.getConstructor(hashtableClass==null?(hashtableClass=loadClass("java.util.Hashtable")):hashtableClass); //NoSuchMethodException
                                            // First choice: a constructor taking a Hashtable,
                                            // given all system properties.
                                            ctxObj = ctor.newInstance(new Object[] {System.getProperties()}); //InstantiationException,IllegalAccessException,InvocationTargetException
                                          }
                                          catch (NoSuchMethodException nsme)
                                          {
                                            // Fallback: no-arg instance used as a factory whose
                                            // getInitialContext receives an environment holding
                                            // only the provider URL, if set.
                                            ctxObj = ctxClass.newInstance(); //IllegalAccessException,InstantiationException
						java.lang.reflect.Method factoryMethod =
						  ctxClass.getDeclaredMethod("getInitialContext",new Class[] {hashtableClass==null?(hashtableClass=loadClass("java.util.Hashtable")):hashtableClass}); //NoSuchMethodException
						Hashtable env = new Hashtable();
						if (ctxProvider != null)
							env.put(Context.PROVIDER_URL, ctxProvider);
                                                ctxObj = factoryMethod.invoke(ctxObj, new Object[]{env}); //IllegalAccessException, InvocationTargetException
                                                // ctxObj is now a Context, so lookup is resolved on
                                                // javax.naming.Context instead of the factory class.
                                                ctxClass = contextClass==null?(contextClass=loadClass("javax.naming.Context")):contextClass;
                                          }
					  lookupMethod = ctxClass.getDeclaredMethod("lookup", stringClass==null?(stringClass=loadClass("java.lang.String")):stringClass); //NoSuchMethodException
                                        }
                                  }
                                }
				// A CommunicationException thrown inside the target arrives wrapped in
				// InvocationTargetException, so it reaches the generic catch and is not rethrown.
				retobj = lookupMethod.invoke(ctxObj, new Object[] {namekey}); //IllegalArgumentException, IllegalAccessException, InvocationTargetException
				System.out.println("* found jndi object = " + retobj);
			}
		} catch (CommunicationException ce) {
		    // Rethrown so callers can tell an unreachable naming service from a missing name.
		    throw ce;
                } catch (NamingException e) {
			// default will be returned
			e.printStackTrace(DebugStream.debugLog());
		} catch (Exception e) {
			e.printStackTrace(DebugStream.debugLog());
		}
		// Null when no lookup succeeded.
		return retobj;
	}

    // not instantiable
    private NameUtil()
    {
    }
    
    static Class loadClass(String name)
    {
      try {
        // Turns ClassNotFoundException into NoClassDefFoundError, so callers need no checked
        // handling.
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
    }

}
