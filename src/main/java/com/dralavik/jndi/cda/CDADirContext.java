package com.dralavik.jndi.cda;

import com.dralavik.jndi.BaseDirContext;
import com.dralavik.jndi.SQLStrings;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.sql.DataSource;

/**
 * {@link javax.naming.directory.DirContext DirContext}
 * implementation for the CDA database.
 *
 * This implementation is achieved using the package-private helpers
 * CDASchema, CDANodes, CDAAttributes and CDASearch, which access the
 * database through {@link #getConnection connections} obtained from the
 * given {@link javax.sql.DataSource DataSource}.
 *
 * @see com.dralavik.jndi.cda.CDAFactory
 * @see com.dralavik.jndi.cda.CDAJDBCFactory
 */
class CDADirContext extends BaseDirContext {
	//
	// Instance variables
	//

	/** DataSource for this context */
	private DataSource _dataSource;

	/** whether to try setStmtCacheSize of Connections */
	private boolean _hasSetStmtCacheSize;

	/** SQL strings for CDA */
	private SQLStrings _sqlStrings;

	/** schema object */
	private CDASchema _schema;

	/** node helper */
	private CDANodes _nodes;

	/** attribute helper */
	private CDAAttributes _attributes;

	/** searching helper */
	private CDASearch _search;

	//
	// Constructors
	//

	/**
	 * Construct DirContext whose environment variables are given.
	 *
	 * @param env environment. [IN] non-null
	 * @param dataSource DataSource. [IN] non-null
	 * @throws IllegalArgumentException if dataSource = null
	 * @throws NamingException from super
	 */
	CDADirContext(Hashtable env, DataSource dataSource)
		throws NamingException {
		super(env, new CDANameParser(), "");

		// Java runs the base constructor first, so a null dataSource is rejected only after it has
		// run.
		if (dataSource == null) {
			throw new IllegalArgumentException();
		}
		_dataSource = dataSource;
		// The SQL strings are chosen from both the environment and the DataSource, so this needs
		// dataSource already checked.
		_sqlStrings = CDASQLStrings.newInstance(env, dataSource);
		// Starts true so the first getConnection attempts setStmtCacheSize; one failure turns it
		// off for this context.
		_hasSetStmtCacheSize = true;	// Try once

		// Helpers get this context and are created after _dataSource and _sqlStrings are set, so
		// those are in place if a helper reads them through it.
		_schema = new CDASchema(this);
		_nodes = new CDANodes(this, _schema);
		_attributes = new CDAAttributes(this, _schema);
		// Built on the first search, once the other helpers exist.
		_search = null;	// Created lazily
	}

	//
	// copy constructor
	//

	/**
	 * Copy/clone the context.
	 *
	 * @param ctx source context. [IN] non-null
	 * @throws NamingException from super
	 */
	CDADirContext(CDADirContext ctx) throws NamingException {
		super(ctx);
		_dataSource = ctx._dataSource;
		// The flag is copied by value; a later failure in either context does not change the
		// other's flag.
		_hasSetStmtCacheSize = ctx._hasSetStmtCacheSize;
		_sqlStrings = ctx._sqlStrings;

		// Each copy gets its own schema, node and attribute helpers bound to itself, so closing
		// one context closes only its own schema.
		_schema = new CDASchema(this);
		_nodes = new CDANodes(this, _schema);
		_attributes = new CDAAttributes(this, _schema);
		// Shared, so a search helper already created in the source keeps using the source's
		// schema, nodes and attributes; if it is still null, each context builds its own.
		_search = ctx._search;	// Shared
	}

	//
	// sub-context constructor
	//

	/**
	 * Construct a context for the given name, based on an existing context.
	 *
	 * @param ctx source context. [IN] non-null
	 * @param name name of the new context. [IN] non-null
	 * @exception NamingException from super
	 */
	CDADirContext(CDADirContext ctx, Name name)
		throws NamingException {
		super(ctx, name);
		_dataSource = ctx._dataSource;
		_hasSetStmtCacheSize = ctx._hasSetStmtCacheSize;
		_sqlStrings = ctx._sqlStrings;

		_schema = new CDASchema(this);
		_nodes = new CDANodes(this, _schema);
		_attributes = new CDAAttributes(this, _schema);
		_search = ctx._search;	// Shared
	}

	//
	// BaseContext overrides
	//

	/**
	 * Create an instance of the same class with this, by
	 * {@link #CDADirContext(CDADirContext) CDADirContext(this)}.
	 *
	 * @return result instance. [OUT] non-null
	 */
	protected Context newInstance() throws NamingException {
		// The copy keeps this context's position, so lookup of an empty name returns the same
		// node.
		return new CDADirContext(this);
	}

	/**
	 * Parse given {@link javax.naming.Name Name} and normalize it
	 * by CDANameParser.
	 *
	 * @see com.dralavik.jndi.cda.CDANameParser#normalizeName
	 */
	protected Name parseName(Name n) throws NamingException {
		// Normalizing gives equal names one escaping, so their components compare equal as
		// strings.
		return CDANameParser.normalizeName(super.parseName(n));
	}

	/**
	 * Resolve absolute name into id.
	 *
	 * @param connection DB connection. [IN/OUT] non-null
	 * @param name name to resolve. [IN] non-null
	 * @exception NamingException if node not found
	 * @see #id2absoluteName
	 */
	long absoluteName2id(Connection connection, String name)
		throws NamingException {
		// The string is parsed by the base class and then normalized, so differently escaped
		// spellings resolve to the same id.
		return _nodes.lookup(connection, CDANameParser.normalizeName(parseName(name)));
	}

	/**
	 * Resolve id into absolute name.
	 *
	 * @param connection DB connection. [IN/OUT] non-null
	 * @param id id to resolve. [IN]
	 * @exception NamingException if node not found
	 * @see #absoluteName2id
	 */
	Name id2absoluteName(Connection connection, long id)
		throws NamingException {
		return _nodes.id2name(connection, id);
	}

	//
	// DirContext implementations
	//

	/**
	 * Close the context, and then release member variables.
	 *
	 * An error from closing the schema is logged and ignored.
	 *
	 * @exception NamingException from super
	 */
	public void close() throws NamingException {
		debug("close", this);
		try {
			if (_schema != null) {
				// A NamingException here is only logged, so the fields below are still cleared and
				// super.close() still runs.
				_schema.close();
			}
		} catch (NamingException e) {
			debug("close", "[IGNORED] " + e);
		} finally {
			// After close, any call that goes through _nodes or _attributes fails with
			// NullPointerException.
			_schema = null;
			_dataSource = null;
			_nodes = null;
			_attributes = null;
			_search = null;

			super.close();
		}
	}

	/**
	 * DirContext implementation.
	 *
	 * @see com.dralavik.jndi.cda.CDANodes#list
	 */
	public NamingEnumeration list(Name n) throws NamingException {
		Name name = absoluteName(n);
		debug("list", name);
		return _nodes.list(name);
	}

	/**
	 * DirContext implementation.
	 *
	 * @see com.dralavik.jndi.cda.CDANodes#listBindings
	 */
	public NamingEnumeration listBindings(Name n) throws NamingException {
		Name name = absoluteName(n);
		debug("listBindings", name);
		return _nodes.listBindings(name);
	}

	/**
	 * Context implementation. Looks up the named node.
	 *
	 * An empty name returns a copy of this context.
	 *
	 * @param name Node name. [IN] non-null
	 * @return CDADirContext for the node
	 * @exception NamingException from CDANodes.lookup
	 * @see com.dralavik.jndi.cda.CDANodes#lookup
	 */
	public Object lookup(Name name) throws NamingException {
		// No database access: an empty name always yields a copy of this context.
		if (name.isEmpty()) {
			return newInstance();
		}
		Name absoluteName = absoluteName(name);
		debug("lookup", absoluteName);
		// Throws if the node does not exist; the id is discarded and the new context is keyed by
		// name.
		_nodes.lookup(absoluteName);	// Only for confirming
		return new CDADirContext(this, absoluteName);
	}

	/**
	 * Create new child node, and add the given attributes to it.
	 *
	 * If adding the attributes fails, the created node is destroyed again.
	 *
	 * @see com.dralavik.jndi.cda.CDANodes#createSubcontext
	 */
	public DirContext createSubcontext(
	Name n,	Attributes attr) throws NamingException {
		Name name = absoluteName(n);
		if (debug()) {
			debug("createSubcontext", name + " { " + attr + " }");
		}
		// The node must exist first, because modifyAttributes looks it up by name.
		_nodes.createSubcontext(name);
		try {
			if (attr != null) {
				// The relative name is passed because modifyAttributes resolves it to an absolute
				// name itself.
				modifyAttributes(n, ADD_ATTRIBUTE, attr);
			}
			return new CDADirContext(this, name);
		} catch (Exception e) {
			// Roll back the node creation
			try {
				// A failing rollback is only logged, so the caller still gets the original error.
				_nodes.destroySubcontext(name);
			} catch (Exception ex) {
				debug("createSubcontext", "while doing rollback [IGNORED]: " + e);
			}
			// NamingExceptions pass through unchanged; anything else, including runtime
			// exceptions, is wrapped with it as root cause.
			if (e instanceof NamingException) {
				throw (NamingException)e;
			}
			NamingException ne = new NamingException();
			ne.setRootCause(e);
			throw ne;
		}
	}

	/**
	 * Destroy the named child node.
	 *
	 * @see com.dralavik.jndi.cda.CDANodes#destroySubcontext
	 */
	public void destroySubcontext(Name n) throws NamingException {
		Name name = absoluteName(n);
		debug("destroySubcontext", name);
		_nodes.destroySubcontext(name);
	}

	/**
	 * Rename the child node.
	 *
	 * @see com.dralavik.jndi.cda.CDANodes#rename
	 */
	public void rename(Name o, Name n) throws NamingException {
		Name oldName = absoluteName(o);
		Name newName = absoluteName(n);
		if (debug()) {
			debug("rename", oldName + " -> " + newName);
		}
		_nodes.rename(oldName, newName);
	}

	/**
	 * Acquire node attributes.
	 *
	 * @see com.dralavik.jndi.cda.CDAAttributes#getAttributes
	 */
	public Attributes getAttributes(Name n, String[] attrIDs) 
	throws NamingException {
		Name name = absoluteName(n);
		debug("getAttributes", name);
		// Throws if the node is missing, before any attribute access.
		long id = _nodes.lookup(name);
		return _attributes.getAttributes(id, attrIDs);
	}

	/**
	 * Modify node attributes.
	 *
	 * @see com.dralavik.jndi.cda.CDAAttributes#addAttributes
	 * @see com.dralavik.jndi.cda.CDAAttributes#removeAttributes
	 */
	public void modifyAttributes(Name n, int op, Attributes attrs)
		throws NamingException {
		Name name = absoluteName(n);
		if (debug()) {
			debug("modifyAttributes", name + ": " + op);
		}

		// The node is resolved before the op is checked, so a missing node is reported even for an
		// unsupported op.
		long id = _nodes.lookup(name);
		switch (op) {
		case ADD_ATTRIBUTE:
			if (debug()) {
				debug("modifyAttributes", "ADD_ATTRIBUTE: " + attrs);
			}
			_attributes.addAttributes(id, attrs);
			break;
		case REMOVE_ATTRIBUTE:
			if (debug()) {
				debug("modifyAttributes", "REMOVE_ATTRIBUTE: " + attrs);
			}
			_attributes.removeAttributes(id, attrs);
			break;
		case REPLACE_ATTRIBUTE: {
			if (debug()) {
				debug("modifyAttributes", "REPLACE_ATTRIBUTE: " + attrs);
			}
			// Replace is remove-then-add: one value-less attribute per ID in attrs is removed
			// first.
			Attributes delAttrs = new BasicAttributes();
			NamingEnumeration e = attrs.getIDs();
			while (e.hasMore()) {
				delAttrs.put(new BasicAttribute((String)e.next()));
			}
			e.close();
			// Only AttributeModificationException is ignored; any other failure aborts before the
			// add. If the add fails, the removal has already taken effect.
			try {
				_attributes.removeAttributes(id, delAttrs);
			} catch (AttributeModificationException ex) {
				debug("modifyAttributes", "[IGNORED] " + ex);
			}
			_attributes.addAttributes(id, attrs);
			break;
			}
		default:
			throw new OperationNotSupportedException(Integer.toString(op));
		}
	}

	/**
	 * DirContext implementation.
	 *
	 * @see #search(Name, Attributes, SearchControls)
	 */
	public NamingEnumeration search(
	Name n, Attributes attributes, String[] attrIDs) throws NamingException {
		// Subtree scope, no count limit and no time limit (0), no returned objects, no link
		// dereferencing.
		SearchControls scs = new SearchControls(
			SearchControls.SUBTREE_SCOPE,
			0, 0, attrIDs, false, false);
		return search(n, attributes, scs);
	}

	/**
	 * DirContext implementation.
	 *
	 * @see com.dralavik.jndi.cda.CDASearch#search
	 */
	public NamingEnumeration search(Name n,
	Attributes attributes, SearchControls controls) throws NamingException {
		Name name = absoluteName(n);
		if (debug()) {
			debug("search",
				name + " " + attributes + ": " + controls.getSearchScope()
			);
		}
		// Built with this context's helpers; copies made after this point share it.
		if (_search == null) {
			_search = new CDASearch(this, _schema, _nodes, _attributes);
		}
		return _search.search(name, attributes, controls);
	}

	/**
	 * DirContext implementation.
	 *
	 * @see com.dralavik.jndi.cda.CDASearch#search
	 */
	public NamingEnumeration search(
	Name n, String filter, SearchControls controls) throws NamingException {
		Name name = absoluteName(n);
		if (debug()) {
			debug("search", name + ": " + filter);
		}
		if (_search == null) {
			_search = new CDASearch(this, _schema, _nodes, _attributes);
		}
		return _search.search(name, filter, controls);
	}

	/**
	 * DirContext implementation.
	 */
	public DirContext getSchema(Name n) throws NamingException {
		Name name = absoluteName(n);
		debug("getSchema", name);
		// Only confirms the name exists; the returned schema is not tied to that name.
		_nodes.lookup(name);		// Only for confirming
		return new CDASchema(this);
	}

	//
	// Package-private utilities
	//

	/**
	 * Acquire new {@link java.sql.Connection Connection} to CDA database.
	 *
	 * <p>
	 * Tries setStmtCacheSize on the connection; once that fails,
	 * it is not tried again.
	 *
	 * @return result connection. [OUT] non-null
	 * @exception SQLException if failed to create
	 * @see javax.sql.DataSource#getConnection()
	 */
	Connection getConnection() throws SQLException {
		// Each call opens a new connection, and the caller must close it.
		Connection connection = _dataSource.getConnection();
		if (_hasSetStmtCacheSize) {
			try {
				// Not every driver has setStmtCacheSize, so call it reflectively
				Method meth = connection.getClass().getMethod("setStmtCacheSize", new Class[] {Integer.TYPE});
				// Integer.TYPE selects the primitive int parameter; the boxed 10 is unboxed by
				// invoke.
				Object[] args = { new Integer(10) };
				meth.invoke(connection, args);
			} catch (Exception ex) {
				// Any failure (no such method, access, invocation) disables the attempt for later
				// connections; this connection is still returned.
				_hasSetStmtCacheSize = false;
			}
		}
		return connection;
	}

	/**
	 * Get a SQL string.
	 *
	 * @param label SQL label. [IN] non-null
	 * @return result SQL string.
	 * @see com.dralavik.jndi.SQLStrings#get(String)
	 */
	String getSQLString(String label) {
		return _sqlStrings.get(label);
	}

	/**
	 * Get a SQL string.
	 *
	 * @param label SQL label. [IN] non-null
	 * @param args substitutions. [IN]
	 * @return result SQL string.
	 * @see com.dralavik.jndi.SQLStrings#get(String,Object[])
	 */
	String getSQLString(String label, Object[] args) {
		return _sqlStrings.get(label, args);
	}
}
// End of CDADirContext.java
