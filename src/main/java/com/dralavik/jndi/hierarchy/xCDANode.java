/*
 * Base for organisation-level nodes. It wraps a shared, counted context from the CDA factory and
 * reads the allowed attribute ids once from that context's schema root. Copies reuse the same
 * list. Attribute ids and attribute sets are filtered against the list in both directions, while
 * names pass through encodeName unchanged. Rename and create also write the naming attribute taken
 * from the last component of the target name.
 */
package com.dralavik.jndi.hierarchy;

import com.dralavik.jndi.DirContext2;
import com.dralavik.jndi.cda.CDAFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public abstract class xCDANode extends DirContextWrapper implements HierarchyConstants {

  /**
   * Built once in the first constructor. Copies share the same list object, and no method here
   * changes it after construction.
   */
  final protected List valideAttributes;

  protected xCDANode(Hashtable env, String name) throws NamingException {
    super(
      env,
      new HNameParser(),
      name,
      new RefCountedDirContext((DirContext2) (new CDAFactory()).getInitialContext(env)),
      false
    );

    // every schema entry except the account and user identifiers is an allowed attribute
    Context schemaRoot = (Context) impl.getSchema("");
    // Both the listing and the schema root are closed in finally blocks, so a failure part way
    // through still releases them.
    try {
      valideAttributes = new ArrayList();
      NamingEnumeration it = schemaRoot.list("");
      try {
        while (it.hasMore()) {
          String name0 = ((NameClassPair) it.next()).getName();
          if (
            !"account".equals(name0) &&
            !"accountContext".equals(name0) &&
            !"accountNumber".equals(name0) &&
            !"uid".equals(name0)
          ) {
            valideAttributes.add(name0);
          }
        }
      } finally {
        it.close();
      }
    } finally {
      schemaRoot.close();
    }
  }

  protected xCDANode(xCDANode node) throws NamingException {
    super(node);
    valideAttributes = node.valideAttributes;
  }

  protected xCDANode(xCDANode node, Name name, DirContext2 ctx) throws NamingException {
    super(node, name, ctx);
    valideAttributes = node.valideAttributes;
  }

  protected String encodeName(String name) throws NamingException {
    return name;
  }

  protected String[] decodeAttributeIds(String ids[]) throws NamingException {
    // With no ids requested, every allowed id is returned. Otherwise only requested ids in the
    // list are kept, in the caller's order. For example, ["cn","uid"] gives at most ["cn"], since
    // uid is never allowed.
    if (ids == null) {
      return (String[]) valideAttributes.toArray(new String[valideAttributes.size()]);
    } else {
      ArrayList attributes = new ArrayList(ids.length);
      for (int i = 0; i < ids.length; i++) {
        String id = ids[i];
        if (valideAttributes.contains(id)) {
          attributes.add(id);
        }
      }
      return (String[]) attributes.toArray(new String[attributes.size()]);
    }
  }

  protected String[] encodeAttributeIds(String ids[]) throws NamingException {
    return decodeAttributeIds(ids);
  }

  protected Attributes decodeAttributes(Attributes attrs) throws NamingException {
    // The set is cloned only when account or uid is present, so the caller's set is left as is.
    // Otherwise the same object is returned.
    if (attrs.get("account") != null || attrs.get("uid") != null) {
      attrs = (Attributes) attrs.clone();
      attrs.remove("account");
      attrs.remove("uid");
    }
    return attrs;
  }

  protected Attributes encodeAttributes(Attributes attrs) throws NamingException {
    return decodeAttributes(attrs);
  }

  protected void rename_internal(Name oldName, Name newName) throws NamingException {
    oldName = decodeName(oldName);
    newName = decodeName(newName);
    // The rename happens first. If the following attribute update fails, the entry has already
    // moved.
    impl.rename(oldName, newName);
    // Replaces the attributes that HNameParser derives from the new name's last component, so the
    // stored naming value follows the new name.
    Attributes attrs = HNameParser.parseNameAsAttributes(HNameParser.lastSuffix(newName));
    impl.modifyAttributes(newName, DirContext.REPLACE_ATTRIBUTE, attrs);
  }

  protected DirContext createSubcontext_internal(Name name, Attributes attributes) throws NamingException {
    Name name0 = decodeName(name);
    Attributes attrs0 = decodeAttributes(attributes);
    // The naming attribute comes from the last component of the decoded name. The result is then
    // passed through getObjectInstance with the caller's original name and attributes.
    attrs0.put(HNameParser.parseAttribute(HNameParser.lastSuffix(name0)));
    return (DirContext) getObjectInstance(impl.createSubcontext(name0, attrs0), name, attributes);
  }
}
