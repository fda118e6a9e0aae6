/*
 * Adds an entry with no bound object to the tree's schema, with its attributes built from name and
 * value pairs on the command line.
 */
package com.dralavik.jndi.cda.cli;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

class SchemaBind implements Command {
  public void execute(DirContext tree, String[] parameters)
    throws NamingException
  {
    // The command word, the entry name and a name plus a value for each attribute always make an
    // even count, so an odd count such as three prints usage.
    if (parameters.length % 2 != 0) { 
    	System.out.println(new StringBuffer()
    		.append("\t*** Error: ")
    		.append(parameters[0])
    		.append(" <name> [<attr> <value> ...]")
    		.toString());
    	System.out.println("\t\tDefault attributes: syntax STRING description <...>");
      return;
    }
    
    // Create attributes collection
    Attributes attlist = new BasicAttributes();
    for (int i = 2; i < parameters.length; i += 2) {
      attlist.put(parameters[i], parameters[i + 1]);
    }
    
    // Create schema entry
    DirContext schema = tree.getSchema("");
    // Close runs even when bind fails, and its own errors are dropped so a bind exception still
    // propagates.
    try { schema.bind(parameters[1], null, attlist); } 
    finally { try { schema.close(); } catch (NamingException exception) {} }
  }
}
