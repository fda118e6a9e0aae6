/*
 * Adds DirContext operations to the abstract context base using the same scheme: the base Name
 * forms throw OperationNotSupportedException, and the String forms parse their name with
 * getNameParser and forward. The bind, rebind and createSubcontext forms without Attributes pass
 * null attributes to their attribute-taking counterparts, so a subclass overrides only the
 * attribute-taking Name form of each. Object and state conversion go through DirectoryManager so
 * factories can see attributes. Searches given filter arguments merge them into the filter text
 * before the three-argument search.
 */
package com.dralavik.jndi;

import com.sun.jndi.toolkit.dir.SearchFilter;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.spi.DirectoryManager;

public abstract class AbstractDirContext extends AbstractContext
  implements DirContext {

    public AbstractDirContext(Hashtable env) throws NamingException {
	super(env);
    }
    /**
     * Copies the source's environment and shares its debug stream through the base copy
     * constructor.
     */
    public AbstractDirContext(AbstractDirContext ctx) throws NamingException {
	super(ctx);
    }
    /**
     * Sends even attribute-less conversions through DirectoryManager, with null attributes.
     */
    protected Object getObjectInstance(Object name, Name name0)
	throws NamingException {
	return getObjectInstance(name, name0, null);
    }

    protected Object getObjectInstance(Object name,
				       Name name0,
				       Attributes attrs)
	throws NamingException {
	// Non-naming exceptions are wrapped as the root cause of a new NamingException, so callers
	// only see NamingException.
	try {
	    return DirectoryManager.getObjectInstance(name, name0, this,
						      environment, attrs);
	}
	catch (NamingException e) {
	    throw e;
	}
	catch (Exception e) {
	    NamingException e2 = new NamingException();
	    e2.setRootCause(e);
	    throw e2;
	}
    }

    /**
     * Routes the plain form through the attribute-aware one with null attributes.
     */
    protected Object getStateToBind(Object obj, Name name)
	throws NamingException {
	return getStateToBind(obj, name, null);
    }

    protected Object getStateToBind(Object obj, Name name, Attributes attrs)
	throws NamingException {
	try {
	    return
		DirectoryManager.getStateToBind(obj, name, this,
						environment, attrs);
	}
	catch (NamingException e) {
	    throw e;
	}
	catch (Exception e) {
	    NamingException e2 = new NamingException();
	    e2.setRootCause(e);
	    throw e2;
	}
    }

    public Attributes getAttributes(Name name) throws NamingException {
	// Null ids asks for every attribute of the named object.
	return getAttributes(name, null);
    }

    public Attributes getAttributes(String name) throws NamingException {
	return getAttributes(name, null);
    }

    public Attributes getAttributes(Name name, String[] ids)
	throws NamingException {
	// Both getAttributes String forms end here after parsing, so a subclass overrides this one to
	// return attributes.
	throw new OperationNotSupportedException("getAttributes");
    }

    public Attributes getAttributes(String name, String[] ids)
	throws NamingException {
	return getAttributes(getNameParser(name).parse(name), ids);
    }

    public void modifyAttributes(Name name,
				 int     op,
				 Attributes attrs) throws NamingException {
	// op selects adding, replacing or removing the attributes in attrs, as DirContext defines;
	// unsupported until overridden.
	throw new OperationNotSupportedException("modifyAttributes");
    }

    public void modifyAttributes(String name,
				 int     op,
				 Attributes attrs) throws NamingException {
	modifyAttributes(getNameParser(name).parse(name), op, attrs);
    }

    public void modifyAttributes(Name name, ModificationItem[] mod)
	throws NamingException {
	throw new OperationNotSupportedException("modifyAttributes");
    }

    public void modifyAttributes(String name, ModificationItem[] mod)
	throws NamingException {
	modifyAttributes(getNameParser(name).parse(name), mod);
    }

    public void bind(Name name, Object obj) throws NamingException {
	// Overrides the base two-argument bind so both the Name and String paths reach bind(Name,
	// Object, Attributes), the one form a subclass must override.
	bind(name, obj, null);
    }

    public void bind(String name, Object obj) throws NamingException {
	bind(name, obj, null);
    }

    public void bind(Name name, Object obj, Attributes attrs)
	throws NamingException {
	throw new OperationNotSupportedException("bind");
    }

    public void bind(String name, Object obj, Attributes attrs)
	throws NamingException {
	bind(getNameParser(name).parse(name), obj, attrs);
    }

    public void rebind(Name name, Object obj) throws NamingException {
	// Routed like bind: both rebind paths end in rebind(Name, Object, Attributes).
	rebind(name, obj, null);
    }

    public void rebind(String name, Object obj) throws NamingException {
	rebind(name, obj, null);
    }

    public void rebind(Name name, Object obj, Attributes attrs)
	throws NamingException {
	throw new OperationNotSupportedException("rebind");
    }

    public void rebind(String name, Object obj, Attributes attrs)
	throws NamingException {
	rebind(getNameParser(name).parse(name), obj, attrs);
    }

    public Context createSubcontext(Name name) throws NamingException {
	// Both one-argument paths reach createSubcontext(Name, Attributes) with null attributes; its
	// DirContext is returned typed as Context.
	return createSubcontext(name, null);
    }

    public Context createSubcontext(String name) throws NamingException {
	return createSubcontext(name, null);
    }

    public DirContext createSubcontext(Name name, Attributes attrs)
	throws NamingException {
	throw new OperationNotSupportedException("createSubcontext");
    }

    public DirContext createSubcontext(String name, Attributes attrs)
	throws NamingException {
	return createSubcontext(getNameParser(name).parse(name), attrs);
    }

    /**
     * Schema access stays unsupported until a subclass overrides the Name forms of getSchema and
     * getSchemaClassDefinition.
     */
    public DirContext getSchema(Name name) throws NamingException {
	throw new OperationNotSupportedException("getSchema");
    }

    public DirContext getSchema(String name) throws NamingException {
	return getSchema(getNameParser(name).parse(name));
    }

    public DirContext getSchemaClassDefinition(Name name)
	throws NamingException {
	throw new OperationNotSupportedException("getSchemaClassDefinition");
    }

    public DirContext getSchemaClassDefinition(String name)
	throws NamingException {
	return getSchemaClassDefinition(getNameParser(name).parse(name));
    }

    public NamingEnumeration search(Name name, Attributes attrs, String[] ids)
	throws NamingException {
	throw new OperationNotSupportedException("search");
    }

    public NamingEnumeration search(String name, Attributes attrs, String[] ids)
	throws NamingException {
	return search(getNameParser(name).parse(name), attrs, ids);
    }

    public NamingEnumeration search(Name name, Attributes attrs)
	throws NamingException {
	// Null ids requests all attributes of each match.
	return search(name, attrs, null);
    }

    public NamingEnumeration search(String name, Attributes attrs)
	throws NamingException {
	return search(name, attrs, null);
    }

    public NamingEnumeration search(Name name,
				    String filterExpr,
				    SearchControls cons)
	throws NamingException {
	// Both filter-argument forms reach this after formatting their filter.
	throw new OperationNotSupportedException("search");
    }

    public NamingEnumeration search(String name,
				    String filterExpr,
				    SearchControls cons)
	throws NamingException {
	return search(getNameParser(name).parse(name), filterExpr, cons);
    }

    public NamingEnumeration search(Name name,
				    String filterExpr,
				    Object[] args,
				    SearchControls cons)
	throws NamingException {
	// SearchFilter.format substitutes args into the filter's argument placeholders, yielding a
	// plain filter string for the three-argument search.
	return search(name, SearchFilter.format(filterExpr, args), cons);
    }

    public NamingEnumeration search(String name,
				    String filterExpr,
				    Object[] args,
				    SearchControls cons)
	throws NamingException {
	// Same formatting; the String name is then parsed by the three-argument String form.
	return search(name, SearchFilter.format(filterExpr, args), cons);
    }
}
