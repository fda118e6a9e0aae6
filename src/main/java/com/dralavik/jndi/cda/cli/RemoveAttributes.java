package com.dralavik.jndi.cda.cli;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

class RemoveAttributes implements Command {
  public void execute(DirContext tree, String[] parameters)
    throws NamingException
  {
    if (parameters.length < 3) { 
    	System.out.println(new StringBuffer()
    		.append("\t*** Error: ")
    		.append(parameters[0])
    		.append(" <name> [<attr> [<value>] ...]")
    		.toString());
      return;
    }
    
    // Create attributes collection
    Attributes attlist = new BasicAttributes();
    // Arguments after the name pair as attr/value. A trailing attr with no value becomes an empty
    // attribute, which removes the whole attribute. E.g. "mail a@b phone" removes that mail value
    // and every phone value.
    for (int i = 2; i < parameters.length; i += 2) {
      // Although optional value is missing, thus removing attribute, the
      // implementation complies with modifyAttribute specification by using
      // java naming collection 
      if (i < parameters.length - 1) {
      	attlist.put(parameters[i], parameters[i + 1]);
      } else {
        attlist.put(new BasicAttribute(parameters[i]));
      }
    }
    
    // Remove attribute(s)
    tree.modifyAttributes(parameters[1], DirContext.REMOVE_ATTRIBUTE, attlist);
  }
}
