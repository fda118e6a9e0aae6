package com.dralavik.jndi;

import com.sun.jndi.toolkit.dir.SearchFilter;

import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Abstract base class for directory contexts. String-named operations are
 * parsed with this context's name parser and delegated to their
 * <code>Name</code> counterparts. Lookups and listings are implemented in
 * terms of <code>search</code>; all other primitive operations throw an
 * <code>OperationNotSupportedException</code> unless a subclass overrides
 * them.
 */
public abstract class BaseDirContext extends AbstractDirContext implements
		DirContext2 {

	// ----------------------------------------------------- Instance Variables

	/** The name parser for this context. */
	private NameParser2 parser;

	/** The root name of this context within its namespace. */
	private Name root;

	// --------------------------------------------------------- Public Methods

	/**
	 * Constructs an instance of the BaseDirContext.
	 * 
	 * @param environment
	 *            Environment to be associated with this context instance.
	 * @param parser
	 *            Name parser to be associated with this context instance.
	 * @param rootname
	 *            Root name of this context, parsed with <code>parser</code>.
	 * @exception NamingException
	 *                Could not initialize the context.
	 */
	protected BaseDirContext(Hashtable environment, NameParser2 parser,
			String rootname) throws NamingException {
		super(environment);
		this.parser = parser;
		root = parser.parse(rootname);
	}

	/**
	 * Clones <code>context</code>, sharing its name parser and root.
	 * 
	 * @param context
	 *            Instance of this object we want to clone.
	 * @exception NamingException
	 *                A naming exception was encountered while initializing the
	 *                context.
	 */
	protected BaseDirContext(BaseDirContext context) throws NamingException {
		super(context);
		this.parser = context.parser;
		this.root = context.root;
	}

	/**
	 * Clones this instance of the BaseDirContext as <code>context</code> but
	 * sets its root as <code>rootname</code>. <code>rootname</code> is treated
	 * as absolute.
	 * 
	 * @param context
	 *            Instance of this object we want to clone.
	 * @param rootname
	 *            Absolute root name for the new context.
	 * @exception NamingException
	 *                A naming exception was encountered while initializing the
	 *                context.
	 */
	protected BaseDirContext(BaseDirContext context, String rootname)
			throws NamingException {
		this(context);
		this.parser = context.parser;
		this.root = context.parser.parse(rootname);
	}

	/**
	 * Clones this instance of the BaseDirContext as <code>context</code> but
	 * sets its root as <code>root</code>.
	 * 
	 * @param context
	 *            Instance of this object we want to clone.
	 * @param root
	 *            Root name for the new context. Note that this is a reference
	 *            not a copy!
	 * @exception NamingException
	 *                A naming exception was encountered while initializing the
	 *                context.
	 */
	protected BaseDirContext(BaseDirContext context, Name root)
			throws NamingException {
		this(context);
		this.parser = context.parser;
		this.root = root;
	}

	/**
	 * Creates a new instance of this context. Returned by <code>lookup</code>
	 * for an empty name.
	 * 
	 * @return The new context instance.
	 * @exception NamingException
	 *                A naming exception was encountered while initializing the
	 *                context.
	 */
	protected abstract Context newInstance() throws NamingException;

	/**
	 * Parses a name in this namespace.
	 * 
	 * @param name
	 *            Name of the object we want.
	 * @returns Name object corresponding to <code>name</code>.
	 * @exception NamingException
	 *                <code>name</code> could not be initialized.
	 */
	protected Name parseName(String name) throws NamingException {
		if (name == null)
			throw new InvalidNameException();
		return parser.parse(name);
	}

	/**
	 * Parses a name in this namespace. Composite names with more than one
	 * component cause a <code>CannotProceedException</code>; other names are
	 * returned as a clone.
	 * 
	 * @param name
	 *            Name of the object we want.
	 * @returns Name object corresponding to <code>name</code>.
	 * @exception NamingException
	 *                <code>name</code> could not be initialized.
	 */
	protected Name parseName(Name name) throws NamingException {
		if (name == null)
			throw new InvalidNameException();
		if (name instanceof CompositeName) {
			// Convert composite names to atomic
			switch (name.size()) {
			case 0:
				return parser.parse("");
			case 1:
				return parser.parse((String) name.get(0));
			default:
				Name resolvedName = parseName((String) name.get(0));
				Name remainingName = name.getSuffix(1);
				throw cpe(resolvedName, remainingName);
			}
		} else {
			// Make a copy of the atomic name
			return (Name) name.clone();
		}
	}

	/**
	 * Used to construct a <code>CannotProceedException</code>. The resolved
	 * object is looked up from <code>resolvedName</code>. Information about
	 * the current naming system is added to it, and it is ready to be thrown
	 * up the stack.
	 * 
	 * @param resolvedName
	 *            The resolved name for the <code>CannotProceedException</code>
	 * @param remainingName
	 *            The remaining name for the <code>
	 *            CannotProceedException</code>
	 * @return The ready-to-be-thrown exception.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	protected CannotProceedException cpe(Name resolvedName, Name remainingName)
			throws NamingException {
		return cpe(lookup(resolvedName), resolvedName, remainingName);
	}

	/**
	 * Used to construct a <code>CannotProceedException</code>. The
	 * resolvedObject argument must be calculated for this namespace; information
	 * about the current naming system is added to it, and it is ready to be
	 * thrown up the stack.
	 * 
	 * @param resolvedObj
	 *            The resolved object for the
	 *            <code>CannotProceedException</code>
	 * @param resolvedName
	 *            <code>resolvedObj's</code> name for the
	 *            <code>CannotProceedException</code>
	 * @param remainingName
	 *            <code>resolvedObj's</code> remaining name for the
	 *            <code>CannotProceedException</code>
	 * @return The ready-to-be-thrown exception.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	protected CannotProceedException cpe(Object resolvedObj,
			Name resolvedName, Name remainingName) throws NamingException {
		if (debug())
			debug("cpe", resolvedName + "/" + remainingName);
		CannotProceedException e = new CannotProceedException();
		e.setEnvironment(this.environment);
		e.setAltNameCtx(this);
		e.setAltName(root);
		e.setResolvedObj(resolvedObj);
		e.setResolvedName(resolvedName);
		e.setRemainingName(remainingName);
		return e;
	}

	/**
	 * Returns the absolute name for <code>name</code>. Uses our root to
	 * perform the resolution.
	 * 
	 * @param name
	 *            Name we want to resolve.
	 * @return String representing <code>name</code>.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	protected String absoluteName(String name) throws NamingException {
		return parser.compose(name, root.toString());
	}

	/**
	 * Returns the absolute name for <code>name</code>. Uses our root to
	 * perform a resolution. Returned name is also a clone (we make no guarantee
	 * the same object will be returned).
	 * 
	 * @param name
	 *            <code>Name</code> we want to resolve.
	 * @return <code>Name</code> representing <code>name</code>. Returns a
	 *         clone.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	protected Name absoluteName(Name name) throws NamingException {
		Name ret = parseName(name);
		ret.addAll(0, root);
		return ret;
	}

	// --- Implementation of the Context interface

	/**
	 * Returns a NameParser object for this namespace.
	 * 
	 * @param name
	 *            The name these results apply to. It is looked up, and the
	 *            result is closed if it is a context.
	 * @return javax.naming.NameParser.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public NameParser getNameParser(String name) throws NamingException {
		return getNameParser(parseName(name));
	}

	/**
	 * Returns a NameParser object for this namespace.
	 * 
	 * @param name
	 *            The name these results apply to. It is looked up, and the
	 *            result is closed if it is a context.
	 * @return javax.naming.NameParser.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public NameParser getNameParser(Name name) throws NamingException {
		debug("getNameParser", name);
		Object obj = lookup(name);
		try {
			if (obj != null)
				((javax.naming.Context) obj).close();
		} catch (ClassCastException e) {
			// Not a context; nothing to close
		}
		return parser;
	}

	/**
	 * Composes <code>newName</code> with <code>prefix</code> using this
	 * context's name parser.
	 * <p>
	 * Given a name N in this namespace (ie the parameter <code>name</code>),
	 * and a name in another namespace S (ie the prefix <code>prefix</code>),
	 * S's name for the object named by N is <code>
	 * composeName</code>(N,S).
	 */
	public String composeName(String newName, String prefix)
			throws NamingException {
		return parser.compose(newName, prefix);
	}

	public Name composeName(Name newName, Name prefix) throws NamingException {
		return parser.compose(newName, prefix);
	}

	/**
	 * Computes a relative name from <code>name</code> and <code>toAdd</code>
	 * using this context's name parser.
	 * 
	 * @param name
	 *            Name in this namespace.
	 * @param toAdd
	 *            Second name passed to the parser.
	 * @returns String representing the new name.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public String relativeName(String name, String toAdd)
			throws NamingException {
		return parser.relative(name, toAdd);
	}

	/**
	 * Computes a relative name from <code>name</code> and <code>toAdd</code>
	 * using this context's name parser.
	 * 
	 * @param name
	 *            Name in this namespace.
	 * @param toAdd
	 *            Second name passed to the parser.
	 * @returns Name representing the new name.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public Name relativeName(Name name, Name toAdd) throws NamingException {
		return parser.relative(name, toAdd);
	}

	/**
	 * Returns the root name of this context as a string.
	 * 
	 * @return The full name of this context within its namespace.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public String getNameInNamespace() throws NamingException {
		return root.toString();
	}

	/**
	 * Looks up and returns the object bound to <code>name</code>.
	 * 
	 * @param name
	 *            Name of the object to be retrieved.
	 * @return Object bound to <code>name</code>, or a new instance of this
	 *         context for an empty name.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public Object lookup(String name) throws NamingException {
		if (name.length() == 0)
			return newInstance();
		return lookup(parseName(name));
	}

	/**
	 * Looks up and returns the object bound to <code>name</code> by an
	 * object-scope search.
	 * 
	 * @param name
	 *            Name of the object to be retrieved.
	 * @return Object bound to <code>name</code>, <code>null</code> if the
	 *         search finds nothing, or a new instance of this context for an
	 *         empty name.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public Object lookup(Name name) throws NamingException {
		if (name.size() == 0)
			return newInstance();
		debug("lookup", name);
		SearchControls cons = new SearchControls(SearchControls.OBJECT_SCOPE,
				0, 0, new String[0], true, false);
		NamingEnumeration enumer = null;
		try {
			enumer = search(name, (Attributes) null, cons);
			if (!enumer.hasMore())
				return null;
			Object ret = ((SearchResult) enumer.next()).getObject();
			if (enumer.hasMore())
				throw new InternalError();
			return ret;
		} finally {
			if (enumer != null)
				enumer.close();
		}
	}

	/**
	 * Looks up and returns the object bound to <code>name</code> by
	 * delegating to <code>lookup</code>.
	 * 
	 * @param name
	 *            Name whose object is to be returned.
	 * @returns object named by <code>name</code>.
	 * @exception NamingException
	 *                Naming exception was encountered.
	 */
	public Object lookupLink(String name) throws NamingException {
		return lookup(parseName(name));
	}

	/**
	 * Looks up and returns the object bound to <code>name</code>.
	 * 
	 * @param name
	 *            Name whose object is to be returned.
	 * @returns object named by <code>name</code>.
	 * @exception OperationNotSupportedException
	 *                Always throw an OperationNotSupportedException.
	 */
	public Object lookupLink(Name name) throws NamingException {
		throw new OperationNotSupportedException("lookupLink");
	}

	/**
	 * Binds the object <code>object</code> to the name <code>name</code>.
	 * 
	 * @param name
	 *            Name <code>object</code> is to be bound to.
	 * @param object
	 *            Object we are binding to <code>name</code>.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void bind(String name, Object object) throws NamingException {
		bind(name, object, null);
	}

	/**
	 * Binds the object <code>object</code> to the name <code>name</code>.
	 * 
	 * @param name
	 *            Name <code>object</code> is to be bound to.
	 * @param object
	 *            Object we are binding to <code>name</code>.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void bind(Name name, Object object) throws NamingException {
		bind(name, object, null);
	}

	/**
	 * Binds the object <code>object</code> to the name <code>name</code>.
	 * 
	 * @param name
	 *            Name <code>object</code> is to be bound to.
	 * @param object
	 *            Object we are binding to <code>name</code>.
	 * @param attrs
	 *            Attributes of object being bound.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void bind(String name, Object object, Attributes attrs)
			throws NamingException {
		bind(parseName(name), object, attrs);
	}

	/**
	 * Binds the object <code>object</code> to the name <code>name</code>.
	 * 
	 * @param name
	 *            Name <code>object</code> is to be bound to.
	 * @param object
	 *            Object we are binding to <code>name</code>.
	 * @param attrs
	 *            Attributes of object being bound.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void bind(Name name, Object object, Attributes attrs)
			throws NamingException {
		throw new OperationNotSupportedException("bind");
	}

	/**
	 * Unbinds the name <code>name</code>.
	 * 
	 * @param name
	 *            Name we are unbinding.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void unbind(String name) throws NamingException {
		unbind(parseName(name));
	}

	/**
	 * Unbinds the name <code>name</code>.
	 * 
	 * @param name
	 *            Name we are unbinding.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void unbind(Name name) throws NamingException {
		throw new OperationNotSupportedException("unbind");
	}

	/**
	 * Rebinds the object <code>object</code> to the name <code>name</code>.
	 * 
	 * @param name
	 *            Name <code>object</code> is to be bound to.
	 * @param object
	 *            Object we are binding to <code>name</code>.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void rebind(String name, Object object) throws NamingException {
		rebind(name, object, null);
	}

	/**
	 * Rebinds the object <code>object</code> to the name <code>name</code>.
	 * 
	 * @param name
	 *            Name <code>object</code> is to be bound to.
	 * @param object
	 *            Object we are binding to <code>name</code>.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void rebind(Name name, Object object) throws NamingException {
		rebind(name, object, null);
	}

	/**
	 * Rebinds the object <code>object</code> to the name <code>name</code>.
	 * 
	 * @param name
	 *            Name <code>object</code> is to be bound to.
	 * @param object
	 *            Object we are binding to <code>name</code>.
	 * @param attrs
	 *            Attributes of object being bound.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void rebind(String name, Object object, Attributes attrs)
			throws NamingException {
		rebind(parseName(name), object, attrs);
	}

	/**
	 * Rebinds the object <code>object</code> to the name <code>name</code>.
	 * 
	 * @param name
	 *            Name <code>object</code> is to be bound to.
	 * @param object
	 *            Object we are binding to <code>name</code>.
	 * @param attrs
	 *            Attributes of object being bound.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void rebind(Name name, Object object, Attributes attrs)
			throws NamingException {
		throw new OperationNotSupportedException("rebind");
	}

	/**
	 * Renames the name <code>oldName</code> to the name <code>newName</code>.
	 * 
	 * @param oldName
	 *            Name of object which is already bound in this context.
	 * @param newName
	 *            New name to bind <code>oldName</code> to.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void rename(String oldName, String newName) throws NamingException {
		rename(parseName(oldName), parseName(newName));
	}

	/**
	 * Renames the name <code>oldName</code> to the name <code>newName</code>.
	 * 
	 * @param oldName
	 *            Name of object which is already bound in this context.
	 * @param newName
	 *            New name to bind <code>oldName</code> to.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void rename(Name oldName, Name newName) throws NamingException {
		throw new OperationNotSupportedException("rename");
	}

	/**
	 * Lists the elements at the specified <code>name</code>.
	 * 
	 * @param name
	 *            Name of context space to list.
	 * @return Enumeration of bindings at <code>name</code>.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public NamingEnumeration list(String name) throws NamingException {
		return list(parseName(name));
	}

	/**
	 * Lists the elements at the specified <code>name</code>.
	 * 
	 * @param name
	 *            Name of context space to list.
	 * @return Enumeration of bindings at <code>name</code>.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public NamingEnumeration list(Name name) throws NamingException {
		SearchControls cons = new SearchControls(SearchControls.ONELEVEL_SCOPE,
				0, 0, new String[0], false, false);
		return search(name, (Attributes) null, cons);
	}

	/**
	 * Lists the elements of the directory named <code>name</code>.
	 * 
	 * @param name
	 *            Name of directory whose contents are to be listed.
	 * @return BindingEnumeration listing the objects in the directory named by
	 *         <code>name</code>.
	 */
	public NamingEnumeration listBindings(String name) throws NamingException {
		return listBindings(parseName(name));
	}

	/**
	 * Lists the elements of the directory named <code>name</code>.
	 * 
	 * @param name
	 *            Name of directory whose contents are to be listed.
	 * @return BindingEnumeration listing the objects in the directory named by
	 *         <code>name</code>.
	 */
	public NamingEnumeration listBindings(Name name) throws NamingException {
		SearchControls cons = new SearchControls(SearchControls.ONELEVEL_SCOPE,
				0, 0, new String[0], true, false);
		return search(name, (Attributes) null, cons);
	}

	/**
	 * Create a new context bound to <code>name</code>.
	 * 
	 * @param name
	 *            Name of subcontext to be created.
	 * @return Context associated with subcontext named <code>name</code>.
	 * @exception NamingException
	 *                A naming exception was encountered.
	 */
	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(name, null);
	}

	/**
	 * Create a new context bound to <code>name</code>.
	 * 
	 * @param name
	 *            Name of subcontext to be created.
	 * @return Context associated with subcontext named <code>name</code>.
	 * @exception NamingException
	 *                A naming exception was encountered.
	 */
	public Context createSubcontext(Name name) throws NamingException {
		return createSubcontext(name, null);
	}

	/**
	 * Create a new context bound to <code>name</code>.
	 * 
	 * @param name
	 *            Name of subcontext to be created.
	 * @param attrs
	 *            Attributes of the new subcontext.
	 * @return Context associated with subcontext named <code>name</code>.
	 * @exception NamingException
	 *                A naming exception was encountered.
	 */
	public DirContext createSubcontext(String name, Attributes attrs)
			throws NamingException {
		return createSubcontext(parseName(name), attrs);
	}

	/**
	 * Create a new context bound to <code>name</code>.
	 * 
	 * @param name
	 *            Name of subcontext to be created.
	 * @param attrs
	 *            Attributes of the new subcontext.
	 * @return Context associated with subcontext named <code>name</code>.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public DirContext createSubcontext(Name name, Attributes attrs)
			throws NamingException {
		throw new OperationNotSupportedException("createSubcontext");
	}

	/**
	 * Destroy the subcontext associated with the name <code>name</code>.
	 * 
	 * @param name
	 *            Name of the subcontext to destroy.
	 * @exception OperationNotSupportedException
	 *                If this context does not support unbind operations.
	 */
	public void destroySubcontext(String name) throws NamingException {
		destroySubcontext(parseName(name));
	}

	/**
	 * Destroy the subcontext associated with the name <code>name</code>.
	 * 
	 * @param name
	 *            Name of the subcontext to destroy.
	 * @exception OperationNotSupportedException
	 *                If this context does not support unbind operations.
	 */
	public void destroySubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	/**
	 * Retrieves the attributes associated with <code>name</code>.
	 * 
	 * @param name
	 *            the name of the object for which to retrieve attributes
	 * @exception NamingException
	 *                If a naming exception is encountered.
	 * @see javax.naming.directory.DirContext#getAttributes(java.lang.String)
	 */
	public Attributes getAttributes(String name) throws NamingException {
		return getAttributes(name, null);
	}

	/**
	 * Retrieves the attributes associated with <code>name</code>.
	 * 
	 * @param name
	 *            the name of the object for which to retrieve attributes
	 * @exception NamingException
	 *                If a naming exception is encountered.
	 * @see javax.naming.directory.DirContext#getAttributes(javax.naming.Name)
	 */
	public Attributes getAttributes(Name name) throws NamingException {
		return getAttributes(name, null);
	}

	/**
	 * Retrieves the attributes associated with <code>name</code>.
	 * 
	 * @param name
	 *            the name of the object for which to retrieve attributes
	 * @exception NamingException
	 *                If a naming exception is encountered.
	 * @see javax.naming.directory.DirContext#getAttributes(java.lang.String,
	 *      java.lang.String[])
	 */
	public Attributes getAttributes(String name, String[] fields)
			throws NamingException {
		return getAttributes(parseName(name), fields);
	}

	public Attributes getAttributes(Name name, String[] fields)
			throws NamingException {
		throw new OperationNotSupportedException("getAttributes");
	}

	/**
	 * Modify the attributes associated with the name <code>name</code>.
	 * 
	 * @param name
	 *            Name of the object we are modifying.
	 * @param mods
	 *            Array describing how the attributes for <code>name</code>
	 *            are to be modified.
	 * @exception NamingException
	 *                A naming exception was encountered.
	 */
	public void modifyAttributes(String name, ModificationItem[] mods)
			throws NamingException {
		modifyAttributes(parseName(name), mods);
	}

	/**
	 * Modify the attributes associated with the name <code>name</code>.
	 * Modifications are grouped by operation and applied as additions,
	 * removals and replacements, in that order.
	 * 
	 * @param name
	 *            Name of the object we are modifying.
	 * @param mods
	 *            Array describing how the attributes for <code>name</code>
	 *            are to be modified.
	 * @exception IllegalArgumentException
	 *                An unknown modification operation was given.
	 * @exception NamingException
	 *                A naming exception was encountered.
	 */
	public void modifyAttributes(Name name, ModificationItem[] mods)
			throws NamingException {
		// Re-implement this method in terms of modifyAttributes(Name,
		// int, Attributes)
		Attributes updates = new BasicAttributes();
		Attributes removes = new BasicAttributes();
		Attributes replaces = new BasicAttributes();
		for (int i = 0; i < mods.length; i++) {
			int mod_op = mods[i].getModificationOp();
			switch (mod_op) {
			case DirContext.ADD_ATTRIBUTE:
				join(updates, mods[i].getAttribute(), false);
				break;
			case DirContext.REPLACE_ATTRIBUTE:
				replaces.put(mods[i].getAttribute());
				break;
			case DirContext.REMOVE_ATTRIBUTE:
				join(removes, mods[i].getAttribute(), true);
				break;
			default:
				throw new IllegalArgumentException("" + mod_op);
			}
		}
		if (updates.size() > 0)
			modifyAttributes(name, DirContext.ADD_ATTRIBUTE, updates);
		if (removes.size() > 0)
			modifyAttributes(name, DirContext.REMOVE_ATTRIBUTE, removes);
		if (replaces.size() > 0)
			modifyAttributes(name, DirContext.REPLACE_ATTRIBUTE, replaces);
	}

	/**
	 * Put <code>attr</code> in <code>group</code>, with the values of an
	 * attribute of the same id put there before; a removal without values
	 * removes all of them.
	 */
	private static void join(Attributes group, Attribute attr, boolean removal)
			throws NamingException {
		Attribute before = group.get(attr.getID());
		if (before != null) {
			if (removal && (before.size() == 0 || attr.size() == 0)) {
				attr = new BasicAttribute(attr.getID());
			} else {
				before = (Attribute) before.clone();
				for (NamingEnumeration e = attr.getAll(); e.hasMore();)
					before.add(e.next());
				attr = before;
			}
		}
		group.put(attr);
	}

	/**
	 * Modify the attributes associated with the name <code>name</code>.
	 * 
	 * @param name
	 *            Name of the object we are modifying.
	 * @param modify_op
	 *            The modification operation.
	 * @param attrs
	 *            The attributes to use for the modification.
	 * @exception NamingException
	 *                A naming exception was encountered.
	 */
	public void modifyAttributes(String name, int modify_op, Attributes attrs)
			throws NamingException {
		modifyAttributes(parseName(name), modify_op, attrs);
	}

	/**
	 * Modify the attributes associated with the name <code>name</code>.
	 * 
	 * @param name
	 *            Name of the object we are modifying.
	 * @param modify_op
	 *            The modification operation.
	 * @param attrs
	 *            The attributes to use for the modification.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public void modifyAttributes(Name name, int modify_op, Attributes attrs)
			throws NamingException {
		throw new OperationNotSupportedException("modifyAttributes");
	}

	/**
	 * Search the directory starting with the current context. Returns all
	 * attributes for all entries. Returns an enumeration of SearchResult
	 * objects.
	 * 
	 * @param name
	 *            The name of the context in which to search.
	 * @return An enumeration which enumerates over an array of SearchResult
	 *         objects.
	 * @exception NamingException
	 *                A naming exception was encountered.
	 */
	public NamingEnumeration search(String name, javax.naming.directory.Attributes matching)
			throws NamingException {
		return search(parseName(name), matching, (String[]) null);
	}

	/**
	 * Search the directory starting with the current context. Returns all
	 * attributes for all entries. Returns an enumeration of SearchResult
	 * objects.
	 * 
	 * @param name
	 *            The name of the context in which to search.
	 * @return An enumeration which enumerates over an array of SearchResult
	 *         objects.
	 * @exception NamingException
	 *                A naming exception was encountered.
	 */
	public NamingEnumeration search(Name name,
			javax.naming.directory.Attributes matching) throws NamingException {
		return search(name, matching, (String[]) null);
	}

	/**
	 * Search the directory starting with the current context.
	 * 
	 * @param name
	 *            The name of the context in which to search.
	 * @param matching
	 *            The attributes the entries must include in order to be
	 *            included in the search results.
	 * @param returningFields
	 *            The attributes to include in the search results. If this is
	 *            null then all attributes are returned for an entry.
	 * @return An enumeration which enumerates over an array of SearchResult
	 *         objects.
	 * @exception NamingException
	 *                A naming exception was encountered.
	 */
	public NamingEnumeration search(String name,
			javax.naming.directory.Attributes matching, String[] returningFields)
			throws NamingException {
		return search(parseName(name), matching, returningFields);
	}

	/**
	 * Search the directory starting with the current context, one level deep.
	 * 
	 * @param name
	 *            The name of the context in which to search.
	 * @param matching
	 *            The attributes the entries must include in order to be
	 *            included in the search results.
	 * @param returningFields
	 *            The attributes to include in the search results. If this is
	 *            null then all attributes are returned for an entry.
	 * @return An enumeration which enumerates over an array of SearchResult
	 *         objects.
	 * @exception NamingException
	 *                A naming exception was encountered.
	 */
	public NamingEnumeration search(Name name,
			javax.naming.directory.Attributes matching, String[] returningFields)
			throws NamingException {
		return search(name, matching, new SearchControls(
				SearchControls.ONELEVEL_SCOPE, 0, 0, returningFields, false,
				false));
	}

	/**
	 * Search the directory starting at the context named by <code>name</code>
	 * using the specified matching attributes and controls.
	 * 
	 * @param name
	 *            Name of object to search.
	 * @param matching
	 *            The attributes the entries must include in order to be
	 *            included in the search results.
	 * @param cons
	 *            The search controls.
	 * @return An enumeration which enumerates over an array of SearchResult
	 *         objects.
	 * @exception NamingException
	 *                If a naming exception is encountered.
	 */
	public NamingEnumeration search(String name,
			javax.naming.directory.Attributes matching,
			javax.naming.directory.SearchControls cons) throws NamingException {
		return search(parseName(name), matching, cons);
	}

	/**
	 * Search the directory starting at the context named by <code>name</code>
	 * using the specified matching attributes and controls.
	 * 
	 * @param name
	 *            Name of object to search.
	 * @param matching
	 *            The attributes the entries must include in order to be
	 *            included in the search results.
	 * @param cons
	 *            The search controls.
	 * @return An enumeration which enumerates over an array of SearchResult
	 *         objects.
	 * @exception OperationNotSupportedException
	 *                Always throws a OperationNotSupportedException.
	 */
	public NamingEnumeration search(Name name,
			javax.naming.directory.Attributes matching,
			javax.naming.directory.SearchControls cons) throws NamingException {
		throw new OperationNotSupportedException("search");
	}

	/**
	 * @see javax.naming.directory.DirContext#search(java.lang.String,
	 *      java.lang.String, javax.naming.directory.SearchControls)
	 */
	public NamingEnumeration search(String name, String filter,
			javax.naming.directory.SearchControls cons) throws NamingException {
		return search(parseName(name), filter, cons);
	}

	/**
	 * @see javax.naming.directory.DirContext#search(javax.naming.Name,
	 *      java.lang.String, javax.naming.directory.SearchControls)
	 */
	public NamingEnumeration search(Name name, String filter,
			javax.naming.directory.SearchControls cons) throws NamingException {
		throw new OperationNotSupportedException("search");
	}

	/**
	 * @see javax.naming.directory.DirContext#search(java.lang.String,
	 *      java.lang.String, java.lang.Object[],
	 *      javax.naming.directory.SearchControls)
	 */
	public NamingEnumeration search(String name, String filter,
			Object[] filterArgs,
			javax.naming.directory.SearchControls cons) throws NamingException {
		return search(name, SearchFilter.format(filter, filterArgs), cons);
	}

	/**
	 * @see javax.naming.directory.DirContext#search(javax.naming.Name,
	 *      java.lang.String, java.lang.Object[],
	 *      javax.naming.directory.SearchControls)
	 */
	public NamingEnumeration search(Name name, String filter,
			Object[] filterArgs,
			javax.naming.directory.SearchControls cons) throws NamingException {
		return search(name, SearchFilter.format(filter, filterArgs), cons);
	}

	/**
	 * Gets the context containing the schema for this context. <code>name</code>
	 * must be a context in this namespace.
	 * 
	 * @param name
	 *            Name to an object in this namespace.
	 * @return DirContext representing the schema for this context.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public DirContext getSchema(String name) throws NamingException {
		return getSchema(parseName(name));
	}

	/**
	 * Gets the context containing the schema for this context. <code>name</code>
	 * must be a context in this namespace.
	 * 
	 * @param name
	 *            Name to an object in this namespace.
	 * @return DirContext representing the schema for this context.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public DirContext getSchema(Name name) throws NamingException {
		throw new OperationNotSupportedException("getSchema");
	}

	/**
	 * The directory storing the class definition for the schema directory.
	 * <code>name</code> must be a context in this namespace.
	 * 
	 * @param name
	 *            Name to an object in this namespace.
	 * @return DirContext representing the directory containing the class
	 *         definitions for this context.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public DirContext getSchemaClassDefinition(String name)
			throws NamingException {
		return getSchemaClassDefinition(parseName(name));
	}

	/**
	 * The directory storing the class definition for the schema directory.
	 * <code>name</code> must be a context in this namespace.
	 * 
	 * @param name
	 *            Name to an object in this namespace.
	 * @return DirContext representing the directory containing the class
	 *         definitions for this context.
	 * @exception NamingException
	 *                Thrown on errors.
	 */
	public DirContext getSchemaClassDefinition(Name name) throws NamingException {
		throw new OperationNotSupportedException("getSchemaClassDefinition");
	}

}
