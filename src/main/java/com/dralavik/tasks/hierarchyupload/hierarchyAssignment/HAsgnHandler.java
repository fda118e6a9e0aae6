package com.dralavik.tasks.hierarchyupload.hierarchyAssignment;

import com.dralavik.jndi.hierarchy.FedDirContext;
import com.dralavik.tasks.hierarchyupload.JNDIHandler;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * HAsgnHandler
 * 		Handler that clears the assignment hierarchy of the organization
 * 		named by the first created entry.
 */
public class HAsgnHandler extends JNDIHandler {

	/** 
	 *  HAsgnHandler --
	 * 		helper class Instantiation
	 */
	public HAsgnHandler(){
    	// Each handler gets its own table in place of the one set by JNDIHandler's initializer.
    	dnList = new Hashtable();

  	    DEBUG =
   	       	Boolean.getBoolean("com.dralavik.hierarchy.upload.debug");   	
	} // 


	/**
	 * assign() - On the first call, looks up the organization's assignment
	 * 		context and deletes its assigned account entries, its assigned uid
	 * 		entries and then all its sub-folders.
	 *  
	 * @param dn
	 *            entry whose "ou=" part names the organization.
	 * @throws NamingException
	 */
	private void assign(String dn, Attributes attributes) throws NamingException {
		// Only the first call does any work; once ou is set, later calls return at once.
		if (ou == null) {
			// > 0 rather than > -1, so a dn that starts with "ou=" takes the error branch.
			// Example: "cn=A,ou=Sales" gives ou "ou=Sales".
			if (dn.indexOf("ou=") > 0) {
				ou = dn.substring(dn.indexOf("ou="));
				fedAsgnCtxt = (FedDirContext)asgnCtxt.lookup(ou);
				NamingEnumeration values = null;
				BasicAttributes filter = new BasicAttributes();

				filter.put(new BasicAttribute("assigned_ctx", "*"));
				filter.put(new BasicAttribute("account"));
				SearchControls cons = new SearchControls(SearchControls.SUBTREE_SCOPE,
						0L, 0, new String[0], false, false);

				// Account entries go first, then uid entries, then the folder tree holding them.
				values = fedAsgnCtxt.search("", filter, cons);
				String searchDN;
				while (values.hasMore()) {
					searchDN = ((SearchResult) values.next()).getName();
					// Entries are destroyed while their own search enumeration is still being
					// read.
					fedAsgnCtxt.destroySubcontext(searchDN);
				}
				
				if (values != null) {
					values.close();
				}			
				
				values = null;								
				filter = new BasicAttributes();
				
				// List out all the uid entities.
				filter.put(new BasicAttribute("assigned_ctx", "*"));
				filter.put(new BasicAttribute("uid"));			
				cons = new SearchControls(SearchControls.SUBTREE_SCOPE,
						0L, 0, new String[0], false, false);
				values = fedAsgnCtxt.search("", filter, cons);
				while (values.hasMore()) {
					searchDN = ((SearchResult) values.next()).getName();
					fedAsgnCtxt.destroySubcontext(searchDN);
				}
				
				if (values != null) {
					values.close();
				}	
				
				deleteSubFolders(fedAsgnCtxt, 1);
				
				if (values != null) {
					values.close();
				}	
				
				fedAsgnCtxt.close();
			} else {
				errMsg =
					"Invalid entry for dn="
						+ dn
						+ " does not contain ou=<org>";
				System.out.println(errMsg); // print out for tracking the source of the process
				// ou stays null, so the next call tries again.
				throw new NamingException(errMsg);
			}
		}
	} // assign

	/**
	 * createSubcontext() - Delegates to assign(), which clears the
	 * organization's assignment hierarchy.
	 */
	public void createSubcontext(String dn, Attributes attrs)
		throws NamingException { 
		assign(dn, attrs);
	} // createSubcontext
	
} // HAsgnHandler
