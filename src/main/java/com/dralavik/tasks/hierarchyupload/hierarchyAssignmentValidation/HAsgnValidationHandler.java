/*
 * Checks hierarchy assignment entries one at a time as they come to createSubcontext; in this
 * class an entry is only checked, never created. The first entry fixes the organization: the text
 * from its first "ou=" becomes ou, is looked up in both the registration and assignment contexts,
 * and seeds dnList and the schema list. Every later dn must end with that organization, appear
 * only once, and name a parent already in dnList, so parents must come before their children in
 * the input. Folders (cn=), users (uid=) and accounts (account=) each get their own checks, and
 * any failure is printed and thrown as a NamingException.
 */
package com.dralavik.tasks.hierarchyupload.hierarchyAssignmentValidation;

import com.dralavik.jndi.aai.AAIFactory;
import com.dralavik.jndi.hierarchy.FedDirContext;
import com.dralavik.tasks.hierarchyupload.JNDIHandler;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class HAsgnValidationHandler extends JNDIHandler {

    /**
     * Each handler starts with an empty dnList, so the first entry it sees sets the organization;
     * Boolean.getBoolean makes DEBUG true only when the property is set to "true", ignoring case.
     */
    public HAsgnValidationHandler() {
        dnList = new Hashtable();
        DEBUG = Boolean.getBoolean("com.dralavik.hierarchy.upload.debug");
    }

    /**
     * Runs the shared checks, then hands off by dn prefix; the dn goes into dnList only after its
     * validator returns, which is what lets later entries name it as their parent.
     */
    private void validateAssignmentEntry(String dn, Attributes attrs) throws NamingException {


        if (dn.startsWith("uid") || dn.startsWith("account") || dn.startsWith("cn")) {
            // An empty dnList marks the first entry. Example: "cn=Sales,ou=Acme" gives ou
            // "ou=Acme", which is stored first so that this same folder's parent check succeeds.
            if (dnList.size() ==0){
                if (dn.indexOf("ou=")  > 0) {
                    ou = dn.substring(dn.indexOf("ou="));
                    fedRegCtxt = (FedDirContext) regCtxt.lookup(ou);
                    fedAsgnCtxt = (FedDirContext) asgnCtxt.lookup(ou);
                    dnList.put(ou, ou);
                    buildSchemaList(ou);
                } else {
                   	errMsg = new StringBuffer().append("Entry with dn=").append(dn).append(" does not contain organization").toString();
                    System.out.println(errMsg);
                    throw new NamingException(errMsg);
                }
            }
            // Any dn seen before in this run is a duplicate and ends processing with an error.
            if (!dnList.containsKey(dn)) {
                // The suffix is the organization fixed by the first entry, so an entry for any
                // other organization fails here.
                if (dn.endsWith(ou)){
                    BasicAttributes fedAttrs = new BasicAttributes();
                    SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, new String[]{}, false, false);                

                    // Only the exact prefixes "cn=", "uid=" and "account=" reach a validator.
                    if (dn.startsWith("cn=")) {
                        validateFolder(dn, attrs);
                    } else if (dn.startsWith("uid=")) {
                        validateAsgnUser(dn, attrs);
                    } else if (dn.startsWith("account=")) {
                        validateAsgnAccount(dn, attrs);
                    }
                    dnList.put(dn, dn);
                    if (DEBUG) {
                        dump("createSubContext", dn, attrs);
                    }
                } else {
                  
                    errMsg = new StringBuffer().append("Invalid organization name for entry with dn ").append(dn).toString();              
                    System.out.println(errMsg);
                    throw new NamingException(errMsg);                     
                }
            } else {
                
                errMsg = new StringBuffer().append("Entry with dn=").append(dn).append(" occured more than once in the input file").toString();               
                System.out.println(errMsg);
                throw new NamingException(errMsg);
                
            }
        } else {
            
            errMsg = new StringBuffer().append("Entry with dn=").append(dn).append("is not of type user or account or folder").toString();            
            System.out.println(errMsg);
            throw new NamingException(errMsg);
            
        }


    }

    /**
     * Checks an account entry whose first RDN holds one or two account numbers separated by "|".
     * Example: "account=111|222,cn=Sales,ou=Acme" has parent "cn=Sales,ou=Acme", which must be in
     * dnList; "111" is the secondary number, looked up in the AAI directory, and "222" is the
     * primary, which must already be registered in the organization's registration context.
     */
    private void validateAsgnAccount(String dn, Attributes attrs) throws NamingException {

        String acctNumbers = null;

        String ouDN = null;

        StringTokenizer tok;
        String primaryAccountNumber = null;
        NamingEnumeration na = null;

        try {
            na = attrs.getAll();
            // All of an account entry's data is in its dn, so any attribute is an error; the
            // finally closes the enumeration whether or not this throws.
            if (na.hasMore()) {
                
                errMsg = 
                        new StringBuffer().append("Attributes are not allowed on the account entries!. Check entry with dn=").append(dn).toString();
                System.out.println(errMsg);
                throw new NamingException(errMsg);
            }
        } finally {
            if (na != null)
                na.close();
        }




        // Splits at the first comma: the left side is the account RDN, the right side is the
        // parent dn.
        acctNumbers = dn.substring(0, dn.indexOf(','));
        ouDN = dn.substring(dn.indexOf(',') + 1);
        //validate ou is already in the DN list

        if (!dnList.containsKey(ouDN)) {
            
            errMsg = new StringBuffer().append("Folder ").append(ouDN).append("does not exist for entry with dn=").append(dn).toString();
            System.out.println(errMsg);
            throw new NamingException(errMsg);
            
        }


        // skip the "account=" prefix
        tok = new StringTokenizer(acctNumbers.substring(8), "|");
        // acctNumLevel counts tokens, so the switch sees 1 for the first, 2 for the second and
        // rejects a third; a dn with one number skips the primary check.
        int acctNumLevel = 0;
        NamingEnumeration acctCheckEnum = null;
        SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, new String[]{}, false, false);
        while (tok.hasMoreElements()) {
            switch (++acctNumLevel) {
                case 1:                    
                    String secondaryAccount = (String) tok.nextElement();
                    Hashtable env = new Hashtable();
                    env.put("DDN", DDN);
                    if (standAlone) {                       
                     	env.put(Context.PROVIDER_URL,PROVIDER_URL);         
                       	env.put(Context.SECURITY_PRINCIPAL,SECURITY_PRINCIPAL);
                       	env.put(Context.SECURITY_CREDENTIALS,SECURITY_CREDENTIALS);                       
                    }
                    try {
                        // The AAI context is created on the first account entry and reused after
                        // that; env carries DDN and, in standalone mode, the provider URL and
                        // credentials.
                        if (aaiCtx == null) {
                            AAIFactory aaiFact = new AAIFactory();
                            aaiCtx = (DirContext) (aaiFact.getInitialContext(env));
                        }

                        BasicAttributes aaiAttrs = new BasicAttributes();
                        aaiAttrs.put(new BasicAttribute("accountNumber", secondaryAccount));
                        acctCheckEnum = aaiCtx.search("", aaiAttrs);
                        // The not-found exception thrown here is caught by the catch below like
                        // any other failure, so it also closes aaiCtx and is rethrown as a new
                        // NamingException built from its toString.
                        if (!acctCheckEnum.hasMoreElements()) {
                           
                            errMsg = 
                                    new StringBuffer().append("Account ").append(secondaryAccount).append(" in entry with dn=").append(dn).append(" does not exist in the the AAI!").toString();
                            System.out.println(errMsg);
                            throw new NamingException(errMsg);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (aaiCtx != null) {
                            aaiCtx.close();
                        }
                        throw new NamingException(e.toString());
                    } finally {
                        if (acctCheckEnum != null) {
                            acctCheckEnum.close();
                        }
                    }

                    break;
                case 2:                    
                    primaryAccountNumber = (String) tok.nextElement();
                    BasicAttributes fedAttrs = new BasicAttributes();
                    fedAttrs.put(new BasicAttribute("registered_ctx", "*"));
                    fedAttrs.put(new BasicAttribute("accountNumber", primaryAccountNumber));
                    try {
                        // The primary number must match an entry that carries registered_ctx "*"
                        // and this accountNumber in a subtree search of the registration context;
                        // failures are wrapped as in the first case.
                        acctCheckEnum = fedRegCtxt.search("", fedAttrs, sc);
                        if (!acctCheckEnum.hasMore()) {                          
                            errMsg = 
                                    new StringBuffer().append("Primary Account: ").append(primaryAccountNumber).append("in entry with dn=").append(dn).append(" is not registered with hierarchy").toString();
                            System.out.println(errMsg);
                            throw new NamingException(errMsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (aaiCtx != null) {
                            aaiCtx.close();
                        }
                        throw new NamingException(e.toString());
                    } finally {
                        if (acctCheckEnum != null) {
                            acctCheckEnum.close();
                        }
                    }

                    break;
                default:                    
                    errMsg = 
                            new StringBuffer().append("Sub account levels greater than one is not supported!Check entry for dn=").append(dn).toString();
                    System.out.println(errMsg);
                    throw new NamingException(errMsg);

            }
        }



    }

    /**
     * Checks a user assignment: the context it is assigned to must already be in dnList, and the
     * uid part must match the name of an entry found in the registration context for the
     * organization.
     */
    private void validateAsgnUser(String dn, Attributes attrs) throws NamingException {

        String uidForAssignment = null;

        NamingEnumeration ne = null;

        try {
            ne = attrs.getAll();
            // As with accounts, uid entries may not carry attributes.
            if (ne.hasMore()) {
               
                errMsg = 
                        new StringBuffer().append("Attributes are not allowed on the uid entries!. Check entry with dn=").append(dn).toString();
                System.out.println(errMsg);
                throw new NamingException(errMsg);
            }
        } finally {
            if (ne != null)
                ne.close();
        }

        

        String uidOU = "";

        // The parent marker is chosen by kind, not position: any "account=" beats "cn=", which
        // beats "ou=", and indexOf takes its first occurrence. The caller has required the dn to
        // end with ou, which starts with "ou=", so a marker is always found. Example:
        // "uid=jdoe,cn=Sales,ou=Acme" gives index 9, user "uid=jdoe" (the comma before the marker
        // is dropped) and parent "cn=Sales,ou=Acme".
        if (dn.indexOf("account=") > -1) {
            uidOU = "account=";
        } else if (dn.indexOf("cn=") > -1) {
            uidOU = "cn=";
        } else if (dn.indexOf("ou=") > -1) {
            uidOU = "ou=";
        }
        int user_end_index = dn.indexOf(uidOU);
        uidForAssignment = dn.substring(0, user_end_index - 1);

        String uidOUDN = dn.substring(user_end_index);

        if (!dnList.containsKey(uidOUDN)) {
            errMsg = 
            		new StringBuffer().append("User ").append(uidForAssignment).append(" in entry with dn=").append(dn).append(" can not be assigned to non existing Context ").append(uidOUDN).toString();
            System.out.println(errMsg);
            throw new NamingException(errMsg);
        }





        BasicAttributes fedAttrs = new BasicAttributes();
        fedAttrs.put(new BasicAttribute("registered_ctx", ou));
        fedAttrs.put(new BasicAttribute("accountNumber"));
        boolean userFoundinHierarchy = false;
        NamingEnumeration searchEnum = null;
        // The empty attribute array asks for no attributes to be returned, since only each
        // result's name is used; count and time limits of 0 mean no limit.
        SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, new String[]{}, false, false);
        try {
            searchEnum = fedRegCtxt.search("", fedAttrs, sc);

            while (searchEnum.hasMore()) {
                SearchResult sr = (SearchResult) searchEnum.next();

                // The match is exact and case-sensitive against the result name, and the loop
                // stops at the first hit.
                if (sr.getName().compareTo(uidForAssignment) == 0) {
                    userFoundinHierarchy = true;
                    break;
                }
            }

            if (!userFoundinHierarchy) {

                errMsg = 
                		new StringBuffer().append("User ").append(uidForAssignment).append(" is not registered with the organizaqtion!").append(" Check entry with dn=").append(dn).toString();
                System.out.println(errMsg);
                throw new NamingException(errMsg);
            }
        } finally {
            if (searchEnum != null) {
                searchEnum.close();
            }
        }

    }


    /**
     * Checks a folder entry: each attribute ID must be a key in schemaList, which buildSchemaList
     * filled from the first entry's organization, the parent dn after the first comma must be in
     * dnList, and the name must fit the length limit.
     */
    private void validateFolder(String dn, Attributes attrs) throws NamingException {



        String folderOU = "";
        NamingEnumeration enumer = null;
        String attributeName;
        try {
            enumer = attrs.getAll();
            while (enumer.hasMore()) {


                attributeName = ((Attribute) enumer.next()).getID();
                if (schemaList.get(attributeName) == null) {


                    errMsg = 
                            new StringBuffer().append("Attribute ").append(attributeName).append(" on entry with dn=").append(dn).append(" does not exists in the CDA Schema").toString();
                    System.out.println(errMsg);
                    throw new NamingException(errMsg);
                }
            }
        } finally {
            if (enumer != null)
                enumer.close();
        }


        int user_end_index = dn.indexOf(',');
        String folderName = dn.substring(0, user_end_index);

        folderOU = dn.substring(dn.indexOf(',') + 1);

        if (!dnList.containsKey(folderOU)) {
            errMsg = 
            		new StringBuffer().append("Folder ").append(folderOU).append("does not exist for entry with dn=").append(dn).toString();
            System.out.println(errMsg);
            throw new NamingException(errMsg);
        }

        // folderName still includes its "cn=" prefix, so the extra 3 lets the part after the
        // prefix be up to MAX_LENGTH characters; one character more fails.
        if (folderName.length() > (MAX_LENGTH + 3)) {
            errMsg = 
            		new StringBuffer().append("Length of folder name for folder ").append(folderName).append("exceeds ").append(MAX_LENGTH).toString();
            System.out.println(errMsg);
            throw new NamingException(errMsg);
        }


    }




    /**
     * Each entry is only validated; if validation throws, that dn is not added to dnList.
     */
    public void createSubcontext(String s,
                                 Attributes attrs) throws NamingException {
        validateAssignmentEntry(s, attrs);
    }



}
