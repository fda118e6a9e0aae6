/*
 * Clears an organization's existing hierarchy when an "ou=" entry arrives while ou is null, and
 * ignores every other entry and all attributes. Account and user assignments are removed from the
 * assignment context, together with matching registration entries and account contexts. Then
 * deleteSubFolders runs and, last of all, the organization's registration context is destroyed.
 */
package com.dralavik.tasks.hierarchyupload.hierarchyRegistration;

import com.dralavik.jndi.cda.CDANameParser;
import com.dralavik.jndi.hierarchy.FedDirContext;
import com.dralavik.tasks.hierarchyupload.JNDIHandler;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class HRegHandler extends JNDIHandler {


  public HRegHandler() {
      dnList = new Hashtable();
      DEBUG = Boolean.getBoolean("com.dralavik.hierarchy.upload.debug");
  }

  private void register(String dn, Attributes attrs) throws NamingException {
      if (ou == null && dn.startsWith("ou=")) {


          try{
            // If either lookup reports the name missing, the entry is skipped with a message and
            // no error; any other NamingException propagates.
            fedRegCtxt = (FedDirContext) regCtxt.lookup(dn);
            fedAsgnCtxt = (FedDirContext) (asgnCtxt.lookup(dn)); }
          catch (NameNotFoundException e){
              System.out.println(new StringBuffer().append("Hierarchy context does not exist for ").append(dn).toString());
              return;
          }



          NamingEnumeration searchEnum = null;

          BasicAttributes fedAttrs = new BasicAttributes();
          fedAttrs.put(new BasicAttribute("account"));
          fedAttrs.put(new BasicAttribute("assigned_ctx", "*"));
          SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, new String[]{}, false, false);
          String n = null;

          try {
              // Each assigned account is destroyed in the assignment context first; the last
              // component of its name, as parsed by CDANameParser, then names the registration
              // entry destroyed next.
              searchEnum = fedAsgnCtxt.search("", fedAttrs, sc);


              while (searchEnum.hasMore()) {
                  SearchResult sr = (SearchResult) searchEnum.next();
                  n = sr.getName();
                  fedAsgnCtxt.destroySubcontext(n);
                  CDANameParser nparser = new CDANameParser();
                  Name fName = nparser.parse(n);
                  n = fName.get(fName.size() - 1);
                  fedRegCtxt.destroySubcontext(n);

              }
          } finally {
              if (searchEnum != null) {
                  searchEnum.close();
              }
          }
          searchEnum = null;


          BasicAttributes fedAttrs1 = new BasicAttributes();
          fedAttrs1.put(new BasicAttribute("uid"));
          fedAttrs1.put(new BasicAttribute("assigned_ctx", "*"));
          n = null;

          try {
              // User assignments are removed only from the assignment context.
              searchEnum = fedAsgnCtxt.search("", fedAttrs1, sc);


              while (searchEnum.hasMore()) {
                  SearchResult sr = (SearchResult) searchEnum.next();
                  n = sr.getName();
                  fedAsgnCtxt.destroySubcontext(n);


              }
          } finally {
              if (searchEnum != null) {
                  searchEnum.close();
              }
          }

          searchEnum = null;

          BasicAttributes fedAttrs2 = new BasicAttributes();
          fedAttrs2.put(new BasicAttribute("registered_ctx", "*"));
          fedAttrs2.put(new BasicAttribute("accountContext"));
          n = null;

          try {
              // Unlike the two searches above, this one passes no SearchControls.
              searchEnum = fedRegCtxt.search("", fedAttrs2);
              while (searchEnum.hasMore()) {
                  SearchResult sr = (SearchResult) searchEnum.next();
                  n = sr.getName();

                      fedRegCtxt.destroySubcontext(n);
              }

            // Folders are removed only after the entries under them are gone, and the
            // organization's own context goes last; both calls sit inside the try, so the
            // enumeration is still closed if either throws.
            deleteSubFolders(fedAsgnCtxt,1);
              regCtxt.destroySubcontext(dn);
          } finally {
              if (searchEnum != null) {
                  searchEnum.close();
              }

          }



      }

  }

  public void createSubcontext(String s,
                               Attributes attrs) throws NamingException {
      register(s, attrs);
  }

}
