/*
 * Prints the attributes of one schema entry, named by the single argument, through Main.print.
 */
package com.dralavik.jndi.cda.cli;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

class SchemaGetAttributes implements Command {
  public void execute(DirContext tree, String[] parameters)
    throws NamingException
  {
    if (parameters.length != 2) { 
    	System.out.println(new StringBuffer()
    		.append("\t*** Error: ")
    		.append(parameters[0])
    		.append(" <name>")
    		.toString());
      return;
    }
    
    // Dump schema entry attributes
    DirContext schema = tree.getSchema("");
    // The schema context is closed in finally even if the lookup fails, and a failing close is
    // ignored.
    try { Main.print(schema.getAttributes(parameters[1])); } 
    finally { try { schema.close(); } catch (NamingException exception) {} }
  }
}
