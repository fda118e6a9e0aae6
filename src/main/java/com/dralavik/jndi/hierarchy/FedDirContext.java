/*
 * Implements a federated directory context in which each operation makes the name absolute and
 * splits it with parseComponents into a part this context resolves and a remainder. If the
 * remainder is empty, the operation runs locally through a protected *_internal hook; most of
 * these hooks throw OperationNotSupportedException unless a subclass overrides them. Otherwise a
 * CannotProceedException is built, and the remainder is handed to a continuation context obtained
 * from DirectoryManager, which is closed afterwards. Local list and search calls merge this
 * context's results with those of the continuation context bound at the same name, and
 * delegateFirst picks which comes first. Lookups, listings and emptiness checks are all expressed
 * as searches, so a subclass's search_internal drives them.
 */
package com.dralavik.jndi.hierarchy;

import com.dralavik.jndi.BaseDirContext;
import com.dralavik.jndi.DirContext2;
import com.dralavik.jndi.NameParser2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.spi.DirectoryManager;

/**
 * Abstract; a subclass must supply parseComponents and override the *_internal hooks for every
 * operation it supports locally.
 */
public abstract class FedDirContext extends BaseDirContext {

  /**
   * Stores delegateFirst, which later fixes the order of the two merged enumerations in list and
   * search.
   */
  protected FedDirContext(Hashtable env, NameParser2 nameParser, String nameInNamespace,
      boolean delegateFirst) throws NamingException {
    super(env, nameParser, nameInNamespace);
    this.delegateFirst = delegateFirst;
  }

  /**
   * Copy constructor; the delegation order is taken from ctx so derived contexts merge results the
   * same way.
   */
  protected FedDirContext(FedDirContext ctx) throws NamingException {
    super(ctx);
    this.delegateFirst = ctx.delegateFirst;
  }

  /**
   * Builds a context positioned at name relative to ctx, keeping ctx's delegation order.
   */
  protected FedDirContext(FedDirContext ctx, Name name) throws NamingException {
    super(ctx, name);
    this.delegateFirst = ctx.delegateFirst;
  }

  /**
   * Every caller reads element 0 as the name resolved here and element 1 as the remainder for the
   * next naming system; a null or empty remainder means the operation is handled locally.
   */
  protected abstract Name[] parseComponents(Name name) throws NamingException;

  /**
   * Routes every continuation through the DirContext variant, so callers of either method get the
   * same resolution and cleanup.
   */
  protected Context getContinuationContext(CannotProceedException cpe)
      throws NamingException {
    return getContinuationDirContext(cpe);
  }

  /**
   * Requires a resolved name, else IllegalArgumentException. The resolved object is closed in the
   * finally block whether or not the continuation was found, and a non-Context object is skipped
   * through the swallowed ClassCastException. The caller owns the returned context and must close
   * it.
   */
  protected DirContext getContinuationDirContext(CannotProceedException cpe) throws NamingException {
    debug("getContinuationContext", cpe);
    if (cpe.getResolvedName() == null)
      throw new IllegalArgumentException();
    Object resolvedObj = cpe.getResolvedObj();
    try {
      return DirectoryManager.getContinuationDirContext(cpe);
    } finally {
      if (resolvedObj != null) {
        try {
          ((Context)resolvedObj).close();
        } catch (ClassCastException ex) { }
      }
    }
  }

  /**
   * Resolves the intermediate name locally through lookup_internal and wraps the result, with both
   * names, using the inherited overload that takes the resolved object.
   */
  protected CannotProceedException cpe(Name name, Name remainingName)
      throws NamingException {
    Object resolvedObj = lookup_internal(name);
    return cpe(resolvedObj, name, remainingName);
  }

  /**
   * Runs a subtree search with a count limit of 2 and no attributes; two results are enough to
   * tell an entry with children from a bare one. The entry counts as empty only when the first
   * result is the entry itself, with an empty relative name or its full absolute name, and nothing
   * follows. For example, an entry with one child yields two results, and the method returns
   * false. No results raises NameNotFoundException.
   */
  private boolean isEmpty(Name name) throws NamingException {
    SearchControls sCtls = new SearchControls(SearchControls.SUBTREE_SCOPE,
        2, 0, new String[0], false, false);
    NamingEnumeration result = search(name, (Attributes) null, sCtls);
    try {
      if (! result.hasMore())
        throw new NameNotFoundException(absoluteName(name).toString());
      SearchResult sr = (SearchResult)result.next();
      if (sr.isRelative()) {
        if (!"".equals(sr.getName()))
          return false;
      } else if (! (absoluteName(name).toString().equals(sr.getName())))
        return false;
      return ! result.hasMore();
    } finally {
      result.close();
    }
  }

  /**
   * An empty name returns a fresh instance of this context. A CannotProceedException thrown while
   * resolving locally, for example by lookup_internal, is caught and used as the continuation,
   * exactly like the one built at 108. The same catch-and-continue shape repeats in every public
   * operation below.
   */
  public Object lookup(Name name) throws NamingException {
    if (name.isEmpty())
      return newInstance();
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);

      debug("lookup", absoluteName);
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty())
        return lookup_internal(intermedName);
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    // The continuation context is closed in the finally block after the remaining name is looked
    // up, so the returned object must not depend on it staying open.
    Context ctx = getContinuationContext(cpe);
    try {
      return ctx.lookup(cpe.getRemainingName());
    } finally {
      ctx.close();
    }
  }

  /**
   * Looks up a name with an object-scope search that returns bound objects, so each SearchResult
   * carries the object. No result gives null, and a second result raises InternalError.
   */
  protected Object lookup_internal(Name name) throws NamingException {
    if (name.size() == 0)
      return newInstance();
    debug("lookup_internal", name);

    // Arguments: object scope, no count or time limit, no attributes, return objects, no link
    // dereferencing.
    SearchControls sCtls = new SearchControls(SearchControls.OBJECT_SCOPE, 0, 0, new String[0],
        true, false);
    Object result = null;
    NamingEnumeration results = null;
    try {
      results = search(name, (Attributes) null, sCtls);
      if (results.hasMore()) {
        result = ((SearchResult)results.next()).getObject();
        if (results.hasMore())
          throw new InternalError(); 
      }
    } finally {
      // Closed in finally so the enumeration is released even when InternalError is thrown.
      if (results != null)
        results.close(); 
    } 
    return result;
  }


  /**
   * Same routing as lookup, but an empty name is not special-cased here; it goes through
   * parseComponents like any other name.
   */
  public Object lookupLink(Name name) throws NamingException {
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);

      debug("lookupLink", absoluteName);
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty())
        return lookupLink_internal(intermedName);
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    Context ctx = getContinuationContext(cpe);
    try {
      return ctx.lookupLink(cpe.getRemainingName());
    } finally {
      ctx.close();
    }
  }

  /**
   * Default local hook; a subclass that supports links must override it.
   */
  protected Object lookupLink_internal(Name name) throws NamingException {
    throw new OperationNotSupportedException("lookupLink");
  }


  /**
   * list and listBindings share one routine that differs only in whether bound objects are
   * returned.
   */
  public NamingEnumeration list(Name name) throws NamingException {
    return list(name, false);
  }

  public NamingEnumeration listBindings(Name name) throws NamingException {
    return list(name, true);
  }

  /**
   * A local name yields an aggregate of two delayed enumerations: this context's children and the
   * contents of the continuation context bound at the same name. A remote name is listed entirely
   * inside its continuation context.
   */
  private NamingEnumeration list(Name name, boolean listBindings)
      throws NamingException {
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);

      debug(listBindings ? "listBindings" : "list", absoluteName);
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty()) {
        // Final copies let the anonymous enumerations capture the name and the flag.
        final Name absolute = absoluteName;
        final boolean bindings = listBindings;
        // delegateFirst puts the continuation context's entries before the local ones
        NamingEnumeration[] results = new NamingEnumeration[2];
        // With delegateFirst false, the local listing goes to slot 0 and the continuation listing
        // to slot 1; with true, the slots swap.
        results[delegateFirst ? 1 : 0] =
          new DelayedNamingEnumeration() {
            public NamingEnumeration run()
                throws NamingException {
              // The local listing uses the full absolute name, not the intermediate part returned
              // by parseComponents.
              return FedDirContext.this.list_internal(absolute, bindings);
            }
          };

        results[delegateFirst ? 0 : 1] =
          new DelayedNamingEnumeration() {
            public NamingEnumeration run()
                throws NamingException {
              // Resolves the continuation with no resolved object and an empty remainder, then
              // lists that context's own contents under the empty name.
              Name empty = FedDirContext.super.parseName("");
              try {
                CannotProceedException cpe = FedDirContext.super.cpe(null, absolute, empty);
                ctxt = FedDirContext.this.getContinuationDirContext(cpe);
              } catch (NameNotFoundException nnfe) {
                // Having no continuation at this name is not an error for a listing; run returns
                // null in place of that enumeration.
                return null;
              } catch (CannotProceedException cpe) {
                return null;
              }
              return (bindings ? ctxt.listBindings(empty) :
                  ctxt.list(empty));
            }

            // Closes the continuation context opened by run before the base close, and still runs
            // the base close if that first step throws.
            public void close()
                throws NamingException {
              try {
                if (this.ctxt != null)
                  this.ctxt.close();
              } finally {
                super.close();
              }
            }

            // Set only by a successful run, so it stays null when run was never called or found no
            // continuation.
            private DirContext ctxt = null;
          };
        ArrayList namingEnumerations = new ArrayList(Arrays.asList(results));
        return new AggregateNamingEnumeration(namingEnumerations);
      }
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    // For a remote name, the enumeration is wrapped so the continuation context stays open while
    // the caller iterates and is closed together with it.
    Context ctx = getContinuationContext(cpe);
    try {
      NamingEnumeration ret = (listBindings ?
          ctx.listBindings(cpe.getRemainingName()) :
          ctx.list(cpe.getRemainingName()));
      return new CloseNamingEnumeration(ctx, ret);
    } catch (NamingException ex) {
      // On failure the context is closed at once; a second error from that close is only logged,
      // so the original exception is the one thrown.
      try {
        ctx.close();
      } catch (NamingException ex2) {
        debug(listBindings ? "listBindings" : "list", "IGNORED: " + ex2);
      }
      throw ex;
    }
  }

  /**
   * One-level search under name; the listBindings flag becomes the return-object setting, so list
   * gives entries without objects and listBindings gives entries with them.
   */
  protected NamingEnumeration list_internal(Name name, boolean listBindings)
      throws NamingException {
    SearchControls sCtls = new SearchControls(SearchControls.ONELEVEL_SCOPE,
        0, 0, new String[0], listBindings, false);
    return search(name, (Attributes) null, sCtls);
  }

  /**
   * bind and rebind share one routine; the flag selects which operation the continuation context
   * performs.
   */
  public void bind(Name name, Object obj, Attributes attrs)
      throws NamingException {
    bind(name, obj, attrs, false);
  }

  public void rebind(Name name, Object obj, Attributes attrs)
      throws NamingException {
    bind(name, obj, attrs, true);
  }

  /**
   * A local name goes to bind_internal with the rebind flag; a remote name is bound in the
   * DirContext continuation, since binding with attributes is a directory operation.
   */
  private void bind(Name name, Object obj, Attributes attrs, boolean rebind)
      throws NamingException {
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);

      debug(rebind ? "rebind" : "bind", absoluteName);
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty()) {
        bind_internal(intermedName, obj, attrs, rebind);
        return;
      }
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    DirContext ctx = getContinuationDirContext(cpe);
    try {
      if (rebind) {
        ctx.rebind(cpe.getRemainingName(), obj, attrs);
      } else {
        ctx.bind(cpe.getRemainingName(), obj, attrs);
      }
    } finally {
      ctx.close();
    }
  }

  /**
   * The exception message names the operation actually requested.
   */
  protected void bind_internal(Name name, Object obj, Attributes attrs, boolean rebind)
      throws NamingException {
    throw new OperationNotSupportedException(rebind ? "rebind" : "bind");
  }

  /**
   * Local names go to unbind_internal; remote names are unbound in the continuation context, which
   * is closed afterwards.
   */
  public void unbind(Name name) throws NamingException {
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);
      debug("unbind", absoluteName);
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty()) {
        unbind_internal(intermedName);
        return;
      }
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    Context ctx = getContinuationContext(cpe);
    try {
      ctx.unbind(cpe.getRemainingName());
    } finally {
      ctx.close();
    }
  }

  protected void unbind_internal(Name name) throws NamingException {
    throw new OperationNotSupportedException("unbind");
  }

  /**
   * Both names are split. A local old name needs a local new name and must have no children. A
   * remote old name needs a remote new name with the same intermediate part, because the rename
   * runs inside one continuation context. For example, a/b to a/c with intermediate part a renames
   * b to c there, while a/b to x/c raises InvalidNameException.
   */
  public void rename(Name oldName, Name newName)
      throws NamingException {
    Name absoluteOldName;
    Name absoluteNewName;
    CannotProceedException cpe;
    try {
      absoluteOldName = absoluteName(oldName);
      absoluteNewName = absoluteName(newName);
      if (debug())
        debug("rename", absoluteOldName + " -> " + absoluteNewName);
      Name[] separated = parseComponents(absoluteOldName);
      Name intermedOldName = separated[0];
      Name remainingOldName = separated[1];
      separated = parseComponents(absoluteNewName);
      Name intermedNewName = separated[0];
      Name remainingNewName = separated[1];
      if (remainingOldName == null || remainingOldName.isEmpty()) {
        if (remainingNewName != null && ! remainingNewName.isEmpty()) {
          throw new InvalidNameException(remainingNewName.toString());
        }
        // Passes the relative old name; isEmpty makes it absolute itself.
        if (! isEmpty(oldName))
          throw new ContextNotEmptyException(absoluteOldName.toString());
        rename_internal(intermedOldName, intermedNewName);
        return;
      }

      if (remainingNewName == null || remainingNewName.isEmpty()) {
        throw new InvalidNameException(remainingOldName.toString());
      }

      if (! intermedOldName.equals(intermedNewName)) {
        throw new InvalidNameException(intermedNewName.toString());
      }
      cpe = cpe(intermedOldName, remainingOldName);
      // Carries the new remainder on the exception so the continuation can rename from one
      // remainder to the other.
      cpe.setRemainingNewName(remainingNewName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    // When a CannotProceedException was caught instead, the new remainder is whatever that
    // exception carries.
    Context ctx = getContinuationContext(cpe);
    try {
      ctx.rename(cpe.getRemainingName(), cpe.getRemainingNewName());
    } finally {
      ctx.close();
    }
  }

  protected void rename_internal(Name oldName, Name newName)
      throws NamingException {
    throw new OperationNotSupportedException("rename");
  }

  /**
   * Local creation goes to createSubcontext_internal. A remote subcontext is created in the
   * continuation context, which is closed before the new context is returned.
   */
  public DirContext createSubcontext(Name name, Attributes attrs)
      throws NamingException {
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);
      if (debug())
        debug("createSubcontext", absoluteName + " " + attrs);
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty())
        return createSubcontext_internal(intermedName, attrs);
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    DirContext ctx = getContinuationDirContext(cpe);
    try {
      return ctx.createSubcontext(cpe.getRemainingName(), attrs);
    } finally {
      ctx.close();
    }
  }

  protected DirContext createSubcontext_internal(Name name, Attributes attrs)
      throws NamingException {
    throw new OperationNotSupportedException("createSubcontext");
  }

  /**
   * A local entry must exist and have no children before destroySubcontext_internal runs: a
   * missing entry raises NameNotFoundException from isEmpty, and an entry with children raises
   * ContextNotEmptyException.
   */
  public void destroySubcontext(Name name)
      throws NamingException {
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);

      debug("destroySubcontext", absoluteName);
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty()) {
        if (! isEmpty(name))
          throw new ContextNotEmptyException(
              absoluteName.toString());
        destroySubcontext_internal(intermedName);
        return;
      }
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    Context ctx = getContinuationContext(cpe);
    try {
      ctx.destroySubcontext(cpe.getRemainingName());
    } finally {
      ctx.close();
    }
  }

  protected void destroySubcontext_internal(Name name)
      throws NamingException {
    throw new OperationNotSupportedException("destroySubcontext");
  }

  /**
   * Null attrIds asks for all attributes; the debug message then shows only the name, and
   * otherwise lists each id followed by ", ".
   */
  public Attributes getAttributes(Name name, String[] attrIds)
      throws NamingException {
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);
      // The braceless if covers the whole if/else below, so the message is built only when
      // debugging is on.
      if (debug())
        if (attrIds != null) {
          StringBuffer msg = new StringBuffer();
          msg.append(absoluteName.toString());
          msg.append(" {");
          for (int i = 0; i < attrIds.length; i++) {
            msg.append(attrIds[i]).append(", ");
          }
          msg.append("}");
          debug("getAttributes", msg);
        } else {
          debug("getAttributes", absoluteName);
        }
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty())
        return getAttributes_internal(intermedName, attrIds);
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    DirContext ctx = getContinuationDirContext(cpe);
    try {
      return ctx.getAttributes(cpe.getRemainingName(), attrIds);
    } finally {
      ctx.close();
    }
  }

  protected Attributes getAttributes_internal(Name name, String[] attrIds)
      throws NamingException {
    throw new OperationNotSupportedException("getAttributes");
  }

  /**
   * Applies an ordered list of modifications locally or in the continuation; the debug text
   * appends each item in braces.
   */
  public void modifyAttributes(Name name, ModificationItem[] mods)
      throws NamingException {
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);
      if (debug()) {
        StringBuffer msg = new StringBuffer();
        msg.append(absoluteName.toString());
        for (int i = 0; i < mods.length; i++) {
          msg.append(" {").append(mods[i].toString()).append("}");
        }
        debug("modifyAttributes", msg);
      }
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty()) {
        modifyAttributes_internal(intermedName, mods);
        return;
      }
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    DirContext ctx = getContinuationDirContext(cpe);
    try {
      ctx.modifyAttributes(cpe.getRemainingName(), mods);
    } finally {
      ctx.close();
    }
  }

  protected void modifyAttributes_internal(Name name, ModificationItem[] mods)
      throws NamingException {
    throw new OperationNotSupportedException("modifyAttributes");
  }

  /**
   * Applies one operation code to a whole attribute set, routed the same way as the array form.
   */
  public void modifyAttributes(Name name, int mod_op, Attributes attrs)
      throws NamingException {
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);
      if (debug()) {
        debug("modifyAttributes", absoluteName + " " + attrs + ": " + mod_op);
      }
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty()) {
        modifyAttributes_internal(intermedName, mod_op, attrs);
        return;
      }
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    DirContext ctx = getContinuationDirContext(cpe);
    try {
      ctx.modifyAttributes(cpe.getRemainingName(), mod_op, attrs);
    } finally {
      ctx.close();
    }
  }

  protected void modifyAttributes_internal(Name name, int mod_op, Attributes attrs)
      throws NamingException {
    throw new OperationNotSupportedException("modifyAttributes");
  }

  /**
   * Like list, a local name merges this context's search_internal results with a search of the
   * continuation context at the same name, ordered by delegateFirst.
   */
  public NamingEnumeration search(Name name, Attributes intAttrs, SearchControls sCtls)
      throws NamingException {
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);
      if (debug()) {
        debug("search", absoluteName + " " + intAttrs + ", " + sCtls);
      }
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty()) {
        NamingEnumeration[] results = new NamingEnumeration[2];
        results[delegateFirst ? 1 : 0] =
            new DelayedNamingEnumeration() {

              @Override
              public NamingEnumeration run() throws NamingException {
                // Searches the full absolute name, not the intermediate part.
                return FedDirContext.this.search_internal(absoluteName, intAttrs, sCtls);
              }

            };
        results[delegateFirst ? 0 : 1] =
            new DelayedNamingEnumeration() {

              public NamingEnumeration run() throws NamingException {
                Name empty = FedDirContext.super.parseName("");
                try {
                  // Only CannotProceedException makes run return null here; unlike list, a
                  // NameNotFoundException raised while resolving the continuation propagates from
                  // run.
                  CannotProceedException cpe = FedDirContext.super.cpe(null, absoluteName, empty);
                  // The continuation is cast to DirContext2, so a continuation of any other type
                  // fails with ClassCastException.
                  ctxt = (DirContext2)FedDirContext.this.getContinuationDirContext(cpe);
                }
                catch (CannotProceedException cpe) {
                  return null;
                }
                return ctxt.search(empty, intAttrs, sCtls);
              }


              // Releases the continuation context opened in run, then the base resources.
              public void close()
                  throws NamingException {
                try {
                  if (this.ctxt != null) {
                    this.ctxt.close();
                  }
                } finally {
                  super.close();
                } 
              }

              private DirContext2 ctxt = null;
            };


        ArrayList namingEnumerations = new ArrayList(Arrays.asList(results));
        return new AggregateNamingEnumeration(namingEnumerations);
      }
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    // A remote search also requires a DirContext2 continuation; it is closed only when the
    // returned enumeration is closed, or right away if the search throws.
    DirContext2 ctx = (DirContext2)getContinuationDirContext(cpe);
    try {
      NamingEnumeration ret = ctx.search(cpe.getRemainingName(),
          intAttrs, sCtls);
      return new CloseNamingEnumeration(ctx, ret);
    } catch (NamingException ex) {
      try {
        ctx.close();
      } catch (NamingException ex2) {
        debug("search", "IGNORED: " + ex2);
      }
      throw ex;
    }
  }

  /**
   * Default local hook for attribute searches; lookup_internal, list_internal and isEmpty all
   * reach it through search.
   */
  protected NamingEnumeration search_internal(Name name, Attributes intAttrs, SearchControls sCtls)
      throws NamingException {
    throw new OperationNotSupportedException("search");
  }

  /**
   * Filter-based counterpart of the attribute search, with the same merging,
   * null-on-missing-continuation and cleanup rules.
   */
  public NamingEnumeration search(Name name, String filter, SearchControls sCtls)
      throws NamingException {
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);
      if (debug()) {
        debug("search", absoluteName + " \"" + filter + "\", " + sCtls);
      }
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty()) {
        // Final copies for capture by the anonymous enumerations.
        final SearchControls searchControls = sCtls;
        final String _filter = filter;
        NamingEnumeration[] results = new NamingEnumeration[2];
        results[delegateFirst ? 1 : 0] =
          new DelayedNamingEnumeration() {
            public NamingEnumeration run()
                throws NamingException {
              return FedDirContext.this.search_internal(absoluteName, _filter, searchControls);
            }
          };

        results[delegateFirst ? 0 : 1] =
          new DelayedNamingEnumeration() {
            public NamingEnumeration run()
                throws NamingException {
              Name empty = FedDirContext.super.parseName("");
              try {
                CannotProceedException cpe = FedDirContext.super.cpe(null, absoluteName, empty);
                ctxt = (DirContext2)FedDirContext.this.getContinuationDirContext(cpe);
              } catch (CannotProceedException cpe) {
                return null;
              }
              return ctxt.search(empty, _filter, searchControls);
            }

            public void close()
                throws NamingException {
              try {
                if (this.ctxt != null)
                  this.ctxt.close();
              } finally {
                super.close();
              }
            }

            private DirContext2 ctxt = null;
          };
        ArrayList namingEnumerations = new ArrayList(Arrays.asList(results));
        return new AggregateNamingEnumeration(namingEnumerations);
      }
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    // Unlike the attribute search, the remote branch needs only a DirContext and does not cast.
    DirContext ctx = getContinuationDirContext(cpe);
    try {
      NamingEnumeration ret = ctx.search(cpe.getRemainingName(), filter, sCtls);

      return new CloseNamingEnumeration(ctx, ret);
    } catch (NamingException ex) {
      try {
        ctx.close();
      } catch (NamingException ex2) {
        debug("search", "IGNORED: " + ex2);
      }
      throw ex;
    }
  }

  /**
   * Default local hook for filter searches.
   */
  protected NamingEnumeration search_internal(Name name, String filter, SearchControls sCtls)
      throws NamingException {
    throw new OperationNotSupportedException("search");
  }

  /**
   * Local names go to getSchema_internal; a remote schema is fetched from the continuation, which
   * is closed before the schema is returned.
   */
  public DirContext getSchema(Name name) throws NamingException {
    Name absoluteName;
    CannotProceedException cpe;
    try {
      absoluteName = absoluteName(name);
      if (debug()) {
        debug("getSchema", absoluteName);
      }
      Name[] separated = parseComponents(absoluteName);
      Name intermedName = separated[0];
      Name remainingName = separated[1];
      if (remainingName == null || remainingName.isEmpty())
        return getSchema_internal(intermedName);
      cpe = cpe(intermedName, remainingName);
    } catch (CannotProceedException ex) {
      cpe = ex;
    }
    DirContext ctx = getContinuationDirContext(cpe);
    try {
      return ctx.getSchema(cpe.getRemainingName());
    } finally {
      ctx.close();
    }
  }

  protected DirContext getSchema_internal(Name name) throws NamingException {
    throw new OperationNotSupportedException("getSchema");
  }

  /**
   * Ties a continuation context's lifetime to an enumeration read from it, so the caller releases
   * both with one close.
   */
  private class CloseNamingEnumeration extends NamingEnumerationWrapper {

    CloseNamingEnumeration(Context ctx, NamingEnumeration enumeration) throws NamingException {
      super(enumeration);
      this.ctxt = ctx;
    }


    /**
     * Closes the context first, then clears the reference and closes the wrapped enumeration even
     * if the context close throws.
     */
    public void close()
        throws NamingException {
      try {
        this.ctxt.close();
      } finally {
        this.ctxt = null;
        super.close();
      } 
    }

    private Context ctxt;
  }

  /**
   * When true, continuation results come before local ones in the merged list and search
   * enumerations.
   */
  private boolean delegateFirst;
}
