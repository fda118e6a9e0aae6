/*
 * Runs an attribute-matching search in the named context and hands the results to Main.print,
 * passing null as the return list so all attributes of each match come back.
 */
package com.dralavik.jndi.cda.cli;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

class Search implements Command {
	/** Search content. Arguments:
	 * <code>name [&lt;attr&gt; [&lt;value&gt;] ...]</code>
	 *
	 */
  public void execute(DirContext tree, String[] parameters)
    throws NamingException
  {
    if (parameters.length < 2) {
    	System.out.println(new StringBuffer()
    		.append("\t*** Error: ")
    		.append(parameters[0])
    		.append(" <name> [<attr> [<value>] ...]")
    		.toString());
      return;
    }
    
    // Create attributes collection; an attribute without value matches
    // any value
    Attributes attlist = new BasicAttributes();
    for (int i = 2; i < parameters.length; i += 2) {
      // A trailing attribute without a value ends up in the else branch: for "search x cn" the
      // length is 3, so at i=2 the test 2 < 2 fails and cn is added bare.
      if (i < parameters.length - 1) {
      	attlist.put(parameters[i], parameters[i + 1]);
      } else {
        attlist.put(new BasicAttribute(parameters[i]));
      }
    }
    
    // Intermediate result (namespace) dump
    Main.print(tree.search(parameters[1], attlist, null));
  }
}
