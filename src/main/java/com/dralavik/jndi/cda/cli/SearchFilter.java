/*
 * Runs a one-level search below the named context with a string filter and hands the results to
 * Main.print.
 */
package com.dralavik.jndi.cda.cli;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

class SearchFilter implements Command {
	/** Search using simple filter. Arguments:
	 * <code>name filter</code>
	 *
	 */
  public void execute(DirContext tree, String[] parameters)
    throws NamingException
  {
    if (parameters.length != 3) {
    	System.out.println(new StringBuffer()
    		.append("\t*** Error: ")
    		.append(parameters[0])
    		.append(" <name> <filter>")
    		.toString());
      return;
    }
    
    // Intermediate result (namespace) dump
    SearchControls controls = new SearchControls(
    	SearchControls.ONELEVEL_SCOPE, 
    	0L, 
    	0, 
    	new String[] { }, 
    	false, 
    	false);
    // The controls set one-level scope, no count limit (0), no time limit (0), and an empty return
    // list so no attributes come back, with neither objects returned nor links dereferenced.
    Main.print(tree.search(parameters[1], parameters[2], controls));
  }
}
