package com.dralavik.util;

import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * This class supports typed access to a set of properties.
 */
public class ConfigProperties
{
    private Properties props;


    /**
     * Use the system properties.
     */
    public ConfigProperties() {
	// Reads the live system properties, so later changes to them are seen here.
	props = System.getProperties();
    }

    /**
     * Use the given properties.
     */
    public ConfigProperties(Properties props) {
      this.props = props;
    }

    /**
     * Retrieve a property.
     * @param name name of property whose value is to be retrieved.
     * @return value of the named property
     * @throws NoSuchElementException name is not a property in the property list.
     */
    public String getProperty(String name)
        throws NoSuchElementException
    {
	String property = props.getProperty(name);

	if (property == null) {
            // This message is what callers see for a missing property.
            String message = "Property of " + name;
	    throw new NoSuchElementException(message);
        }

	return property;
    }


    // getXXXProperty methods to retrieve property values of various types.


    /**
     * Retrieve a string-valued property.
     * @param name name of property whose value is to be retrieved.
     * @return value of the named property
     * @throws NoSuchElementException name is not a property in the property list.
     */
    public String getStringProperty(String name)
        throws NoSuchElementException
    {
	return getProperty(name);
    }


    /**
     * Retrieve a string-array-valued property.
     * @param name name of property whose value is to be retrieved.
     * @return value of the named property
     * @throws NoSuchElementException name is not a property in the property list.
     */
    public String[] getStringArrayProperty(String name)
        throws NoSuchElementException
    {
	return StringUtility.csv2Array(getProperty(name));
    }



    /**
     * Retrieve an integer-valued property.
     * @param name name of property whose value is to be retrieved.
     * @return value of the named property
     * @throws NoSuchElementException name is not a property in the property list.
     */
    public int getIntegerProperty(String name)
        throws NoSuchElementException
    {
	String property = getProperty(name);
	// A value that is not an integer throws NumberFormatException, not NoSuchElementException.
	return Integer.parseInt(property);
    }


    /**
     * Retrieve a boolean-valued property.
     * @param name name of property whose value is to be retrieved.
     * @return value of the named property
     * @throws NoSuchElementException name is not a property in the property list.
     */
    public boolean getBooleanProperty(String name)
        throws NoSuchElementException
    {
	// Any value other than "true" (ignoring case) gives false.
	return Boolean.valueOf( getProperty(name) ).booleanValue();

    }

}
