/*
 * Static helpers that read, write and print properties. Each works on the given Properties table
 * or, when that table is null, on the JVM system properties. The list methods sort keys and print
 * key: value lines, and can split a value over several lines at delimiter characters.
 * addToSystemProperties copies a file or a table into the system properties.
 */
package com.dralavik.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

public final class Property
{

    /**
     * Private constructor, so the class is never instantiated.
     */
    private Property()
    {
    }

    public static String getProperty(Properties properties, String key)
    {
        // Uses get rather than getProperty, so the table's defaults are not consulted, and a value
        // that is not a String throws ClassCastException.
        if(properties != null)
            return (String)properties.get(key);
        else
            return System.getProperty(key);
    }

    public static String getProperty(Properties properties, String key, String defaultValue)
    {
        String value = getProperty(properties, key);
        // The default is used only when the key is missing; an empty string is returned as it is.
        return value != null ? value : defaultValue;
    }

    public static String setProperty(Properties properties, String key, String value)
    {
        // A null table means the change goes to the system properties; in both cases the previous
        // value or null is returned.
        if(properties != null)
        {
            String oldValue = (String)properties.get(key);
            properties.put(key, value);
            return oldValue;
        } else
        {
            return setSystemProperty(key, value);
        }
    }

    /**
     * Adds value to a separator-joined list unless the current string already contains it as a
     * substring. With current a;b, separator ; and value c, the result is a;b;c. With value b, the
     * string is left unchanged.
     */
    public static String appendProperty(Properties properties, String key, String separator, String value)
    {
        String current = getProperty(properties, key);
        if(current == null || current.indexOf(value) == -1)
        {
            if(current == null)
                current = value;
            else
            {
                // An empty current value gets no leading separator, so an empty string plus x
                // gives x.
                if(current.length() > 0)
                    current = current + separator;
                current = current + value;
            }
            setProperty(properties, key, current);
        }
        // Returns the resulting value whether or not anything was stored.
        return current;
    }

    public static String setSystemProperty(String key, String value)
    {
        Properties properties = System.getProperties();
        String oldValue = (String)properties.get(key);
        properties.put(key, value);
        System.setProperties(properties);
        return oldValue;
    }

    /**
     * Returns the table's own keys, not its defaults, in natural sorted order. The TreeSet needs
     * mutually comparable keys, so mixed key types throw ClassCastException.
     */
    public static Iterator getPropertyKeys(Properties properties)
    {
        if(properties == null)
            throw new IllegalArgumentException();
        TreeSet treeset = new TreeSet();
        Enumeration enumeration = properties.keys();
        while(enumeration.hasMoreElements()) 
            treeset.add(enumeration.nextElement());
        return treeset.iterator();
    }

    public static void listProperties(Properties properties)
    {
        listProperties(System.out, properties);
    }

    public static void listProperties(PrintStream printstream, Properties properties)
    {
        if(properties == null)
            throw new IllegalArgumentException();
        // The printing happens in the loop's update clause, and the loop body is empty.
        for(Iterator iterator = getPropertyKeys(properties); iterator.hasNext(); listProperty(printstream, properties, (String)iterator.next()));
    }

    public static void listProperty(Properties properties, String key)
    {
        listProperty(System.out, properties, key);
    }

    public static void listProperty(PrintStream printstream, Properties properties, String key)
    {
        printstream.println(key + ": " + getProperty(properties, key));
    }

    public static void listProperty(Properties properties, String key, String delimiters)
    {
        listProperty(System.out, properties, key, delimiters);
    }

    /**
     * Prints the first token after key: and then each later token on its own line, indented by as
     * many spaces as the key is long so the colons line up. For example, key path with value a:b
     * and delimiter : prints path: a and then four spaces followed by : b.
     */
    public static void listProperty(PrintStream printstream, Properties properties, String key, String delimiters)
    {
        String value = getProperty(properties, key);
        if(value == null)
        {
            printstream.println(key + ": null");
            return;
        }
        StringTokenizer stringtokenizer = new StringTokenizer(value, delimiters);
        // A value that is empty or made only of delimiters has no token, so the raw value is
        // printed instead.
        printstream.println(key + ": " + (stringtokenizer.hasMoreTokens() ? stringtokenizer.nextToken() : value));
        char spaces[] = new char[key.length()];
        for(int i = 0; i < spaces.length; i++)
            spaces[i] = ' ';

        String padding = new String(spaces);
        while(stringtokenizer.hasMoreTokens()) 
            printstream.println(padding + ": " + stringtokenizer.nextToken());
    }

    public static void listSystemProperty(String key)
    {
        // The null table routes the lookup to the system properties.
        listProperty(System.out, (Properties)null, key);
    }

    public static void listSystemProperty(PrintStream printstream, String key)
    {
        listProperty(printstream, (Properties)null, key);
    }

    public static void listSystemProperty(String key, String delimiters)
    {
        listProperty(System.out, (Properties)null, key, delimiters);
    }

    public static void listSystemProperty(PrintStream printstream, String key, String delimiters)
    {
        listProperty(printstream, (Properties)null, key, delimiters);
    }

    public static Properties addToSystemProperties(String fileName)
        throws FileNotFoundException, IOException
    {
        Properties properties = new Properties();
        // The file is parsed with the standard Properties format and then merged by the overload
        // below.
        properties.load(new BufferedInputStream(new FileInputStream(fileName)));
        return addToSystemProperties(properties);
    }

    /**
     * Each entry of the table's own keys overwrites any system property with the same key. The
     * live system table is returned.
     */
    public static Properties addToSystemProperties(Properties properties)
    {
        for(Iterator iterator = properties.keySet().iterator(); iterator.hasNext();)
        {
            String key = (String)iterator.next();
            System.setProperty(key, properties.getProperty(key));
        }

        return System.getProperties();
    }

    /**
     * Prints every property, including the table's defaults, sorted by key as prefix{ key = value
     * }. A null prefix prints nothing before the brace.
     */
    public static void print(PrintStream printstream, Properties properties, String prefix)
    {
        String key = null;
        Enumeration enumeration = properties.propertyNames();
        TreeSet treeset = new TreeSet();
        while(enumeration.hasMoreElements()) 
            treeset.add(enumeration.nextElement());
        // The update clause prints the key that the body has just fetched, so every key is printed
        // exactly once.
        for(Iterator iterator = treeset.iterator(); iterator.hasNext(); printstream.println(((String) (prefix == null ? "" : prefix)) + "{ " + key + " = " + properties.getProperty(key) + " }"))
            key = (String)iterator.next();
    }
}
