/*
 * Parses names into a CompoundName with empty syntax properties, so the whole string stays one
 * flat component. normalize returns its input unchanged. The Name forms of relative and compose
 * return null, and the String compose returns the name without the prefix.
 */
package com.dralavik.jndi.uai;

import com.dralavik.jndi.DBNameParser;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NamingException;

public class UAIName implements DBNameParser {

    public Name parse(java.lang.String name) throws NamingException {
	return new CompoundName(name,new Properties());
    }
    public String normalize(String name) throws NamingException { 
	return name; 
    }
  
    public Name normalize(Name name) throws NamingException { 
	return name; 
    }
  
    public String relative(String name, String prefix) throws NamingException { 
	return null; 
    }
  
    public Name relative(Name name, Name prefix) throws NamingException { 
	return null; 
    }
  
    public Name compose(Name name, Name prefix) throws NamingException { 
	return null; 
    }
  
    public String compose(String name, String prefix) throws NamingException { 
	return name;  
    }  
}
