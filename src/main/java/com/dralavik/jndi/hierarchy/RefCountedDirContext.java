/*
 * Wraps one DirContext2 so several holders can share it, counting holders in a plain counter. The
 * constructor, clone and any lookup of an empty name each add a holder and hand back this same
 * object, and each close removes one. Only the close that brings the count to zero closes the
 * wrapped context and drops the reference to it. Every other operation goes straight to the
 * wrapped context. Each share must be closed exactly once, and no forwarded call may follow the
 * final close.
 */
package com.dralavik.jndi.hierarchy;

import com.dralavik.jndi.DirContext2;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

public class RefCountedDirContext implements DirContext2 {

  /**
   * Number of holders still open. It starts at 1 for the creator, rises on each clone and falls on
   * each close.
   */
  private int count;
  /**
   * The shared context. It is set to null once the count reaches zero, so any forwarded call after
   * that throws NullPointerException.
   */
  private DirContext2 impl;

  /**
   * The caller becomes the first holder and owes one close.
   */
  public RefCountedDirContext(DirContext2 impl) throws NamingException {
    this.impl = impl;
    count = 1;
  }

  /**
   * Copies nothing. It counts one more holder and returns this same wrapper. For example, after
   * construction and two clones the count is 3, and three closes are needed before the wrapped
   * context is closed.
   */
  public Object clone() {
    count++;
    return this;
  }

  public void close() throws NamingException {
    // Pre-decrement, so the close that takes 1 to 0 is the one that closes the wrapped context. A
    // further close takes the count to -1 and does nothing.
    if (--count == 0) {
      try {
        impl.close();
      } finally {
        // Runs even if the wrapped close throws, so the wrapper never tries to close the same
        // context a second time.
        impl = null;
      }
    }
  }

  public Object lookup(Name name) throws NamingException {
    // An empty name means this context itself. It returns a new share through clone instead of
    // forwarding, so the caller must close the result. The hierarchy nodes use lookup("") for this
    // reason: each copy of a node gets its own share.
    if (name.isEmpty()) {
      DirContext2 next = (DirContext2) clone();
      return next;
    } else {
      return impl.lookup(name);
    }
  }

  public Object lookup(String name) throws NamingException {
    // Same rule as the Name form, tested by string length. A null name throws NullPointerException
    // here.
    if (name.length() == 0) {
      DirContext2 next = (DirContext2) clone();
      return next;
    } else {
      return impl.lookup(name);
    }
  }

  /**
   * From here on every method forwards unchanged. Contexts, parsers and enumerations they return
   * come straight from the wrapped context and are not counted by this wrapper.
   */
  public NameParser getNameParser(Name name) throws NamingException {
    return impl.getNameParser(name);
  }

  public NameParser getNameParser(String name) throws NamingException {
    return impl.getNameParser(name);
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    return impl.composeName(name, prefix);
  }

  public String composeName(String name, String prefix) throws NamingException {
    return impl.composeName(name, prefix);
  }

  public String relativeName(String name, String base) throws NamingException {
    return impl.relativeName(name, base);
  }

  public Name relativeName(Name name, Name base) throws NamingException {
    return impl.relativeName(name, base);
  }

  public Object addToEnvironment(String name, Object value) throws NamingException {
    return impl.addToEnvironment(name, value);
  }

  public Object removeFromEnvironment(String name) throws NamingException {
    return impl.removeFromEnvironment(name);
  }

  /**
   * The hierarchy nodes read their environment through this call when they are built from an
   * existing context.
   */
  public Hashtable getEnvironment() throws NamingException {
    return impl.getEnvironment();
  }

  public String getNameInNamespace() throws NamingException {
    return impl.getNameInNamespace();
  }

  /**
   * Unlike lookup, an empty name is forwarded here, so lookupLink("") adds no share.
   */
  public Object lookupLink(Name name) throws NamingException {
    return impl.lookupLink(name);
  }

  public Object lookupLink(String name) throws NamingException {
    return impl.lookupLink(name);
  }

  public void bind(Name name, Object obj) throws NamingException {
    impl.bind(name, obj);
  }

  public void bind(String name, Object obj) throws NamingException {
    impl.bind(name, obj);
  }

  public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
    impl.bind(name, obj, attrs);
  }

  public void bind(String name, Object obj, Attributes attrs) throws NamingException {
    impl.bind(name, obj, attrs);
  }

  public void rebind(Name name, Object obj) throws NamingException {
    impl.rebind(name, obj);
  }

  public void rebind(String name, Object obj) throws NamingException {
    impl.rebind(name, obj);
  }

  public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
    impl.rebind(name, obj, attrs);
  }

  public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
    impl.rebind(name, obj, attrs);
  }

  public void unbind(Name name) throws NamingException {
    impl.unbind(name);
  }

  public void unbind(String name) throws NamingException {
    impl.unbind(name);
  }

  public void rename(Name old, Name name) throws NamingException {
    impl.rename(old, name);
  }

  public void rename(String old, String name) throws NamingException {
    impl.rename(old, name);
  }

  public NamingEnumeration list(Name name) throws NamingException {
    return impl.list(name);
  }

  public NamingEnumeration list(String name) throws NamingException {
    return impl.list(name);
  }

  public NamingEnumeration listBindings(Name name) throws NamingException {
    return impl.listBindings(name);
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    return impl.listBindings(name);
  }

  public void destroySubcontext(Name name) throws NamingException {
    impl.destroySubcontext(name);
  }

  public void destroySubcontext(String name) throws NamingException {
    impl.destroySubcontext(name);
  }

  /**
   * The new subcontext is returned as the wrapped context made it, not wrapped and not counted.
   */
  public Context createSubcontext(Name name) throws NamingException {
    return impl.createSubcontext(name);
  }

  public Context createSubcontext(String name) throws NamingException {
    return impl.createSubcontext(name);
  }

  public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
    return impl.createSubcontext(name, attrs);
  }

  public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
    return impl.createSubcontext(name, attrs);
  }

  public Attributes getAttributes(Name name) throws NamingException {
    return impl.getAttributes(name);
  }

  public Attributes getAttributes(String name) throws NamingException {
    return impl.getAttributes(name);
  }

  public Attributes getAttributes(Name name, String[] ids) throws NamingException {
    return impl.getAttributes(name, ids);
  }

  public Attributes getAttributes(String name, String[] ids) throws NamingException {
    return impl.getAttributes(name, ids);
  }

  public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException {
    impl.modifyAttributes(name, modOp, attrs);
  }

  public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException {
    impl.modifyAttributes(name, modOp, attrs);
  }

  public void modifyAttributes(Name name, ModificationItem[] items) throws NamingException {
    impl.modifyAttributes(name, items);
  }

  public void modifyAttributes(String name, ModificationItem[] items) throws NamingException {
    impl.modifyAttributes(name, items);
  }

  public DirContext getSchema(Name name) throws NamingException {
    return impl.getSchema(name);
  }

  public DirContext getSchema(String name) throws NamingException {
    return impl.getSchema(name);
  }

  public DirContext getSchemaClassDefinition(Name name) throws NamingException {
    return impl.getSchemaClassDefinition(name);
  }

  public DirContext getSchemaClassDefinition(String name) throws NamingException {
    return impl.getSchemaClassDefinition(name);
  }

  public NamingEnumeration search(Name base, Attributes attrs, String[] attrsToReturn) throws NamingException {
    return impl.search(base, attrs, attrsToReturn);
  }

  public NamingEnumeration search(String base, Attributes attrs, String[] attrsToReturn) throws NamingException {
    return impl.search(base, attrs, attrsToReturn);
  }

  public NamingEnumeration search(Name base, Attributes attrs) throws NamingException {
    return impl.search(base, attrs);
  }

  public NamingEnumeration search(String base, Attributes attrs) throws NamingException {
    return impl.search(base, attrs);
  }

  public NamingEnumeration search(Name name, String filter, SearchControls cons) throws NamingException {
    return impl.search(name, filter, cons);
  }

  public NamingEnumeration search(String name, String filterExpr, SearchControls cons) throws NamingException {
    return impl.search(name, filterExpr, cons);
  }

  public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
    return impl.search(name, filterExpr, filterArgs, cons);
  }

  public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
    return impl.search(name, filterExpr, filterArgs, cons);
  }

  public NamingEnumeration search(String base, Attributes attrs, SearchControls cons) throws NamingException {
    return impl.search(base, attrs, cons);
  }

  public NamingEnumeration search(Name base, Attributes attrs, SearchControls cons) throws NamingException {
    return impl.search(base, attrs, cons);
  }
}
