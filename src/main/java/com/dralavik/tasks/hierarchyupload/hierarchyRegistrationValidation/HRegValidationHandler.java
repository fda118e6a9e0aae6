/*
 * Validates directory entries, handed in one at a time through createSubcontext, as one
 * organization with its users and accounts. The first entry, when dnList is empty and the dn
 * starts with "ou=", sets ou and loads the schema its attributes are checked against. Later
 * entries must be new, must end with that dn and must carry no attributes. Account numbers are
 * then looked up in an AAI context kept in aaiCtx, and uid entries have each name part checked.
 * Each accepted dn goes into dnList.
 */
package com.dralavik.tasks.hierarchyupload.hierarchyRegistrationValidation;

import com.dralavik.jndi.aai.AAIFactory;
import com.dralavik.jndi.hierarchy.HNameParser;
import com.dralavik.tasks.hierarchyupload.JNDIHandler;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class HRegValidationHandler extends JNDIHandler {


    /**
     * Debug output is on only when the system property is set to "true", ignoring case.
     */
    public HRegValidationHandler() {
	super();
	dnList = new Hashtable();
	DirContext aaiCtx = null;
	DEBUG = Boolean.getBoolean(
	    "com.dralavik.hierarchy.upload.debug");

    }

    private void validateRegistration(String dn, Attributes attrs)
	throws NamingException {

	//do schema validataion for organization
	if (dnList.size() == 0 && dn.startsWith("ou=")) {


	    // The part after "ou=" must hold 1 to MAX_LENGTH characters; a bare "ou=" gives length 0
	    // and is rejected.
	    if ((dn.substring(3).length() <= 0) || (dn.substring(3).length() > MAX_LENGTH)) {
		throw(new NamingException(
		   "Organization name length exceeds "+MAX_LENGTH));
	    }
	    this.ou = dn;
	    // Must run before the loop below, which rejects any attribute ID missing from schemaList.
	    this.buildSchemaList(dn);
	    NamingEnumeration ne = null;
	    try {
		ne = ((Attributes) attrs).getAll();
		while (ne.hasMore()) {
		    String attrID = ((BasicAttribute) ne.next()).getID();
		    if (("uid".equals(attrID)) || ("account".equals(attrID))) {
			this.errMsg = attrID +
			   " is not a valid attribute on the Organization entry!";
			throw (new NamingException(this.errMsg));
		    }
		    if (schemaList.get(attrID) == null) {
			this.errMsg = attrID +
			      " attribute defined on entry with dn=" +
			      dn + "does not exist in the CDA Schema!";
			throw(new NamingException(this.errMsg));
		    }
		}
	    } finally {
		if (ne != null)
		    ne.close();

	    }
	} else {

	    if (dnList.containsKey(dn)) {
		this.errMsg =
		      "Entry with dn=" + dn +
		      "occurs more than once in the input file!";
		System.out.println(this.errMsg);
		throw (new NamingException(this.errMsg));
	    } else if (this.ou == null || !dn.endsWith(this.ou)) {
		this.errMsg =
		      "Entry with "+dn + " does not belong to organzation" + this.ou;
		System.out.println(this.errMsg);
		throw (new NamingException(this.errMsg));
	    }

	    //do validataions for uid entry
	    //no attributes are allowed on a uid entry
	    NamingEnumeration ne = null;
	    try {
		ne = attrs.getAll();
		// Any attribute at all is rejected, for account entries as well as uid entries.
		if (ne.hasMore()) {
		    this.errMsg = "Attributes are not allowed on the uid entries!. Check entry with dn=" +
			  dn;
		    System.out.println(this.errMsg);
		    throw (new NamingException(this.errMsg));
		}
	    } finally {
		if (ne != null)
		    ne.close();
	    }

	    //validataions for accounts
	    if (dn.startsWith("account")) {
		this.validateRegAccount(dn);
	    } else if (dn.startsWith("uid")) {
		this.validateRegUser(dn);
	    }
	    else {
		this.errMsg = "Entry with dn=" + dn +
		      " is not a user or account or oraganization entry!";
		System.out.println(this.errMsg);
		throw (new NamingException(this.errMsg));
	    }
	}
	// Recorded only after every check passes, so a rejected dn is not counted as seen by the
	// duplicate test.
	dnList.put(dn, dn);

	if (DEBUG)
	    dump("createSubContext", dn, attrs);

    }

    private void validateRegAccount(String dn)
	throws NamingException {
	// For "account=123,ou=Acme" the comma is at 11, the 8-character "account=" prefix is skipped
	// and accountNum is "123"; the rest, "ou=Acme", must equal ou exactly, so an account sits
	// directly under the organization.
	int index = dn.indexOf(',');
	String accountNum = dn.substring(8, index);
	if (ou.compareTo(dn.substring(index + 1)) != 0) {
	    this.errMsg =
		  " An account can only be" +
		  "registered to the organization. Invalid entry with dn=" +
		  dn;
	    System.out.println(this.errMsg);
	    throw (new NamingException(this.errMsg));
	}

	Attributes aaiAttrs = new BasicAttributes();
	Hashtable env = new Hashtable();
	String contextFactory = DDN;
	env.put("DDN", contextFactory);

	if (standAlone) {
	    env.put(Context.PROVIDER_URL, PROVIDER_URL);
	    env.put(Context.SECURITY_PRINCIPAL, SECURITY_PRINCIPAL);
	    env.put(Context.SECURITY_CREDENTIALS, SECURITY_CREDENTIALS);
	}
	NamingEnumeration aaiList = null;
	try {
	    if (aaiCtx == null) {
		AAIFactory aaiFactory = new AAIFactory();
		aaiCtx = (DirContext) aaiFactory.getInitialContext(env);
	    }
	    // look the account number up in the AAI
	    Attributes aAttrs = new BasicAttributes();
	    Attribute aAttr = new BasicAttribute("accountNumber", accountNum);
	    aAttrs.put(aAttr);
	    aaiList = aaiCtx.search("",aAttrs);
	} catch (Exception e) {
	    if (aaiCtx != null)
		aaiCtx.close();
	    e.printStackTrace();
	    throw new NamingException(e.toString());
	} finally {
	    // An empty search result means the account is unknown; after a failed search aaiList is
	    // null and the caught exception propagates instead.
	    if (aaiList != null && !aaiList.hasMore()) {
		aaiList.close();
		this.errMsg = "Account Number " +
		      accountNum + " in entry " +
		      "with dn=" + dn +
		      " does not exist in the AAI!";
		System.out.println(this.errMsg);
		throw (new NamingException(this.errMsg));
	    }
	}

    }

    // every name part must be the organization or a uid entry
    private void validateRegUser(String dn)
	throws NamingException {
	HNameParser parser = new HNameParser();
	Name cn = parser.parse(dn);

	String name;
	for (Enumeration e = cn.getAll(); e.hasMoreElements(); ) {
	    name = (String) e.nextElement();
	    if (name.equals(ou)) {
		// The limit adds 3 for the "ou=" prefix, matching the check on the organization value.
		if (name.length() > (MAX_LENGTH+3)) {
		    this.errMsg = "Name length for "+name+" exceeds "+MAX_LENGTH;
		    System.out.println(this.errMsg);
		  throw new NamingException();
		}
		continue;
	    } else if (name.startsWith("cn=")) {
	    this.errMsg =
		  " A user should always be" +
		  " registered to the organization. Invalid entry with dn=" +
		  dn;
	    System.out.println(this.errMsg);
	    throw (new NamingException(this.errMsg));
	    } else if(!name.startsWith("uid=")) {
		this.errMsg = "Invalid name "+name+" in dn="+dn;
		System.out.println(this.errMsg);
		throw (new NamingException(this.errMsg));
	    }
        }

    }

    public void createSubcontext(String dn, Attributes attrs)
        throws NamingException {
	// Only validation happens here; this method creates no subcontext.
	this.validateRegistration(dn,attrs);


    }
}
