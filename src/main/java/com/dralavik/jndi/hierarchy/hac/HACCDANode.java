/*
 * Organisation level of the hierarchy, over the schema-driven xCDANode. It accepts names made of
 * o=, ou= and cn= components. When resolution stops at any other component, it continues into an
 * account-level HACAAINode. That node is backed by an account context created lazily from this
 * node's environment and shared between copies through lookup(""), and close releases this node's
 * share.
 */
package com.dralavik.jndi.hierarchy.hac;

import com.dralavik.jndi.DirContext2;
import com.dralavik.jndi.aai.AAIFactory;
import com.dralavik.jndi.hierarchy.RefCountedDirContext;
import com.dralavik.jndi.hierarchy.xCDANode;

import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

class HACCDANode extends xCDANode {

  HACCDANode(Hashtable env, String name) throws NamingException {
    super(env, name);
  }

  HACCDANode(HACCDANode node) throws NamingException {
    super(node);
    // Each copy takes its own share of the account context, released in its own close.
    aai = node.aai == null ? null : (DirContext2) node.aai.lookup("");
  }

  HACCDANode(HACCDANode node, Name name, DirContext2 ctx) throws NamingException {
    super(node, name, ctx);
    aai = node.aai == null ? null : (DirContext2) node.aai.lookup("");
  }

  protected Context newInstance() throws NamingException {
    return new HACCDANode(this);
  }

  protected Context newInstance(Name name, DirContext2 ctx) throws NamingException {
    return new HACCDANode(this, name, ctx);
  }

  /**
   * Accepts names of the form [o=...] ou=... [cn=...]*.
   */
  protected Name decodeName(Name name) throws NamingException {
    int size = name.size(), i = 0;
    if (size == i) {
      return name;
    }
    // An empty name or a bare o= is accepted. Otherwise ou= must come next, either first or right
    // after o=, followed only by cn= components. For example, [o=x, cn=y] throws. A valid name is
    // returned unchanged.
    if (name.get(i).startsWith("o=")) {
      i++;
    }
    if (size == i) {
      return name;
    }
    if (!name.get(i).startsWith("ou=")) {
      throw new InvalidNameException(name.toString());
    }
    i++;
    for (; i < size; i++) {
      if (!name.get(i).startsWith("cn=")) {
        throw new InvalidNameException(name.toString());
      }
    }
    return name;
  }

  protected String getAttributeType(String attrID) {
    // The naming components are read-only. Other ids are writable only if the schema listed them
    // when the node was built.
    if ("o".equals(attrID) || "ou".equals(attrID) || "cn".equals(attrID)) {
      return ATTR_TYPE_READ_ONLY;
    }
    if (valideAttributes.contains(attrID)) {
      return ATTR_TYPE_READ_WRITE;
    } else {
      return ATTR_TYPE_NOT_SUPPORTED;
    }
  }

  protected Name[] parseComponents(Name name) throws NamingException {
    // The prefix is the leading run of o=, ou= and cn= components in any order, and it stops at
    // the first other one. For example, [o=x, ou=y, account=1] gives [o=x, ou=y] and [account=1].
    int i = 0;
    for (; i < name.size(); i++) {
      String component = name.get(i);
      if (component.startsWith("o=") ||
        component.startsWith("ou=") ||
        component.startsWith("cn=")) {
      } else {
        break;
      }
    }
    return new Name[]{
      name.getPrefix(i),
      name.getSuffix(i)
    };
  }

  protected DirContext getContinuationDirContext(CannotProceedException e) throws NamingException {
    debug("getContinuationContext", e);
    Name name = e.getResolvedName();
    if (name == null) {
      e.fillInStackTrace();
      throw e;
    }
    Object obj = e.getResolvedObj();
    // The resolved object is not used, so it is closed if it is a context and ignored otherwise.
    if (obj != null) {
      try {
       ((Context) obj).close();
      } catch (ClassCastException skip) {
        // not a context, nothing to close
      }
    }
    if (aai == null) {
      DirContext2 ctx0 = (DirContext2) (new AAIFactory()).getInitialContext(environment);
      aai = new RefCountedDirContext(ctx0);
    }
    // The account node gets its own share, separate from the one kept in the aai field.
    return new HACAAINode(name, (DirContext2) aai.lookup(""));
  }

  public void close() throws NamingException {
    // The finally block clears the share and closes the base even if releasing the share throws.
    try {
      if (aai != null) {
        aai.close();
      }
    } finally {
      aai = null;
      super.close();
    }
  }

  private DirContext2 aai;
}
