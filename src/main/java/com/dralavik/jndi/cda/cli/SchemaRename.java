/*
 * Renames an entry of the tree's schema context, taking the old and new names from the command
 * line.
 */
package com.dralavik.jndi.cda.cli;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

class SchemaRename implements Command {
  public void execute(DirContext tree, String[] parameters)
    throws NamingException
  {
    if (parameters.length != 3) {
    	System.out.println(new StringBuffer()
    		.append("\t*** Error: ")
    		.append(parameters[0])
    		.append(" <old name> <new name>")
    		.toString());
      return;
    }
    
    // Schema rename
    Context schema = tree.getSchema("");
    // Close runs in finally even when rename throws, and close errors are swallowed so a rename
    // exception still propagates.
    try { schema.rename(parameters[1], parameters[2]); }
    finally { try { schema.close(); } catch (NamingException exception) {} }
  }
}
