/*
 * Lists the entries bound directly in the tree's schema context and hands the listing to
 * Main.print.
 */
package com.dralavik.jndi.cda.cli;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

class SchemaList implements Command {
  public void execute(DirContext tree, String[] parameters)
    throws NamingException
  {
    // Any argument after the command word is rejected, and only the command word is echoed in the
    // error.
    if (parameters.length > 1) { 
    	System.out.println(new StringBuffer()
    		.append("\t*** Error: ")
    		.append(parameters[0])
    		.toString());
      return;
    }
    
    // List schema entries
    Context schema = tree.getSchema("");
    try { Main.print(schema.list("")); } 
    finally { try { schema.close(); } catch (NamingException exception) {} }
  }
}
