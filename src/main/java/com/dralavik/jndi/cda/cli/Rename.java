/*
 * Renames one entry of the tree through DirContext.rename.
 */
package com.dralavik.jndi.cda.cli;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

class Rename implements Command {
	/** 
   * Rename source to destination. Arguments:
   * <code>old name, new name</code>
   */
  public void execute(DirContext tree, String[] parameters)
    throws NamingException
  {
    // parameters[0] is the command word, so exactly three elements are needed; any other count
    // prints usage and nothing is renamed.
    if (parameters.length != 3) {
    	System.out.println(new StringBuffer()
    		.append("\t*** Error: ")
    		.append(parameters[0])
    		.append(" <old name> <new name>")
    		.toString());
      return;
    }
    
    // Rename
    tree.rename(parameters[1], parameters[2]);
  }
}
