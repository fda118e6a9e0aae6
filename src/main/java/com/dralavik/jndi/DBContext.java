package com.dralavik.jndi;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.NamingManager;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

/**
 * This class is the JNDI
 * <code>Context</code> implementation class for the Database Context.
 *
 * <p>The execution of this class is controlled using property
 * <code>com.dralavik.jndi.debug</code>.  If not defined, 
 * this class will attempt to use system property with 
 * the same name to control the execution.  The special values
 * <b>System.out</b> (or <b>-</b>) and <b>System.err</b> select the
 * standard streams; any other value names the builtin static log file.</p>
 */
public abstract class DBContext implements Context {

    /** Debug property */
    public static final String DEBUG = "com.dralavik.jndi.debug";

    /** Builtin static log file */
    private static PrintStream _out = null;

    /** debug stream */
    private PrintStream _debug;

    /** data source */
    DataSource _dataSource;

    /** user transaction factory */
    UserTransactionFactory _utFactory;

    /** set statement cache size */
    private boolean _hasSetStmtCacheSize;

    /** cached SQL keywords */
    private String _sqlKeywords;

    /** environment */
    protected Hashtable environment;

    /** name parser */
    private DBNameParser _parser;

    /** distinguished name */
    private Name _dn;

    /** class name */
    private String _className;

    /**
     * Constructor.
     */
    protected DBContext(
            Hashtable environment,
            DataSource dataSource,
            UserTransactionFactory utFactory,
            DBNameParser parser)
        throws NamingException {
        // The empty name makes this the root context.
        this(environment, dataSource, utFactory, parser, parser.parse(""));
    }

    /**
     * Constructor.
     */
    protected DBContext(DBContext ctx)
        throws NamingException {
        this(ctx, ctx._dn);
    }

    /**
     * Constructor.
     */
    protected DBContext(
            DBContext ctx, 
            String name)
        throws NamingException {
        // The string is parsed as a complete distinguished name. It is not joined to ctx's name.
        this(ctx, ctx._parser.parse(name));
    }

    /**
     * Constructor.
     */
    protected DBContext(
            DBContext ctx, 
            Name dn)
        throws NamingException {
        // getEnvironment() already returns a copy, and the delegated constructor clones it again.
        // The child therefore shares no table with its parent, and it works out its own debug
        // stream from the copied environment.
        this(
            ctx.getEnvironment(),
            ctx._dataSource,
            ctx._utFactory,
            ctx._parser,
            dn);
        // The flag is copied after the delegated constructor has set it to true. This way a child
        // of a context whose driver lacks setStmtCacheSize does not retry the reflective call.
        this._hasSetStmtCacheSize = ctx._hasSetStmtCacheSize;
    }

    /**
     * Returns a new instance of the defaulting subcontext.
     *
     * @return the new defaulting subcontext instance
     * @exception NamingException if naming exception occurred
     */
    protected abstract Context newInstance()
        throws NamingException;

    /**
     * Constructor.
     */
    private DBContext(
            Hashtable environment,
            DataSource dataSource,
            UserTransactionFactory utFactory,
            DBNameParser parser,
            Name dn)
        throws NamingException {

        // Environment
        if (environment == null) {
            // A new empty table is used when no environment is given.
            this.environment = new Hashtable(11, (float)0.75);
        } else {
            // A shallow clone keeps later put and remove calls on this context from reaching the
            // caller's table, and the reverse as well. The values themselves are shared.
            this.environment = (Hashtable)environment.clone();
        }

        // For debugging
        _className = getClass().getName();

        // Find out debug property
        String debug = null;
        // The debug property may hold a String naming the output, or a PrintStream to use
        // directly. A value of any other type fails the PrintStream cast too and escapes as
        // ClassCastException.
        try {
            debug = (String)this.environment.get(DEBUG);
        } catch (ClassCastException e) {
            _debug = (PrintStream)this.environment.get(DEBUG);
        }
        // The system property is consulted only when the environment has no debug entry at all. A
        // PrintStream found in the environment is used as given.
        if (_debug == null) {
            if (debug == null) {
                debug = System.getProperty(DEBUG);
            }
            if ("System.out".equals(debug) || "-".equals(debug)) {
                _debug = System.out;
            } else if ("System.err".equals(debug)) {
                _debug = System.err;
            } else if (debug != null && debug.length() > 0) {
                // The log file is static and opened only once. The first instance that names a
                // file decides it, and later instances write to that same file whatever name they
                // give. FileOutputStream replaces an existing file, and autoflush pushes out each
                // println.
                if (_out == null) {
                    try {
                        _out = new PrintStream(new FileOutputStream(debug), true);
                    } catch (IOException e) {
                        // If the file cannot be opened, _out stays null, so this instance has no
                        // debug output and the next instance tries again.
                        System.err.println("*** " + _className + ".<init>: " + e);
                    }
                }
                _debug = _out;
            }
        }

        // The data source is checked only after the environment and debug stream are set up, and a
        // null one fails with IllegalArgumentException rather than NamingException.
        if (dataSource == null) {
            throw new IllegalArgumentException();
        }
        _dataSource = dataSource;
        _utFactory = utFactory;
        // The context starts by trying setStmtCacheSize, and getConnection() clears this flag on
        // the first failure.
        _hasSetStmtCacheSize = true;

        // Name parser
        _parser = parser;

        // Distinguished name
        _dn = dn;
    }

    // ----- Name resolution -----

    /**
     * Analyzes the name resolution.
     *
     * @param name name
     * @return a fully qualified distinguished name
     * @exception NamingException if failed resolving the name
     */
    protected Name parseName(Name name)
        throws NamingException {

        // The order matters. compound() first reduces a composite name to one compound name,
        // absolute() then puts this context's distinguished name in front, and normalize() runs
        // last on the full name.
        return normalize(absolute(compound(name)));
    }

    /**
     * Converts a composite name of at most one component to a compound
     * name; any other kind of name is cloned.
     *
     * @param name name
     * @return the compound name
     * @exception NamingException if the name is null or has more than
     *   one component
     */
    protected Name compound(Name name)
        throws NamingException {

        if (name == null) {
            throw new InvalidNameException("null");
        } else if (!(name instanceof CompositeName)) {
            // Non-composite names are cloned because absolute() inserts into the name it is given
            // with addAll, and that must never alter the caller's object or a cached name.
            return (Name)name.clone();
        }

        // A composite name with no components means this context itself, and a fresh empty
        // compound name is parsed for it. One component is parsed as a compound name. Two or more
        // components are rejected with InvalidNameException instead of being resolved piece by
        // piece.
        switch (name.size()) {
            case 0:
                return _parser.parse("");
            case 1:
                return _parser.parse(name.get(0));
            default:
                throw new InvalidNameException(name.toString());
        }
    }

    /**
     * Converts the specified relative name to an absolute name.
     *
     * @param name name
     * @return the absolute name
     * @exception NamingException if failed resolving the name
     */
    protected Name absolute(Name name)
        throws NamingException {

        // Returns the absolute name
        return name.addAll(0, _dn);
    }

    /**
     * Normalizes the name.
     *
     * @param name name
     * @return the normalized name
     * @exception NamingException if naming exception occurred
     */
    protected Name normalize(Name name)
        throws NamingException {

        return _parser.normalize(name);
    }

    /**
     * Composes the relative name with respect to the specified
     * context name.
     */
    public String composeName(String name, String ctxName)
        throws NamingException {

        return _parser.compose(name, ctxName);
    }

    /**
     * Composes the relative name with respect to the specified
     * context name.
     */
    public Name composeName(Name name, Name ctxName)
        throws NamingException {

        return _parser.compose(name, ctxName);
    }

    /**
     * Returns the relative name of the target context according
     * to the specified base context.
     */
    public String relativeName(String name, String ctxName)
        throws NamingException {

        return _parser.relative(name, ctxName);
    }

    /**
     * Returns the relative name of the target context according
     * to the specified base context.
     */
    public Name relativeName(Name name, Name ctxName) 
        throws NamingException {

        return _parser.relative(name, ctxName);
    }

    /**
     * Returns the absolute DN.
     *
     * @return the absolute DN
     * @exception NamingException if failed resolving the name
     */
    public String getNameInNamespace()
        throws NamingException {

        // The root context's name may print as an empty string.
        return _dn.toString();
    }

    /**
     * Returns the absolute DN (distinguished name).
     *
     * @return the absolute DN (distinguished name)
     */
    public String toString() {

        try {
            // If the name cannot be obtained, Object's default text is used.
            return getNameInNamespace();
        } catch (NamingException e) {
        }

        return super.toString();        
    }

    // ----- Environment operations -----

    /**
     * Adds new environment property to the environment of this
     * context.
     *
     * @param propName property name
     * @param propVal property value
     * @return the previous value of the specified property
     *   or null pointer
     * @exception NamingException if naming exception occurred
     */
    public Object addToEnvironment(String propName, Object propVal)
        throws NamingException {

        // A null value means removal, which also keeps null out of the Hashtable, since a
        // Hashtable cannot hold it.
        if (propVal == null) {
            return removeFromEnvironment(propName);
        }

        return environment.put(propName, propVal);
    }

    /**
     * Removes the specified property from the environment
     * of this Context.
     *
     * @param propName property name
     * @return the property value, or null
     * @exception NamingException if naming exception occurred
     */
    public Object removeFromEnvironment(String propName)
        throws NamingException {

        return environment.remove(propName);
    }

    /**
     * Returns the environment property.
     *
     * @param propName property name
     * @return the property value
     */
    protected String getFromEnvironment(String propName) {

        // A value that is not a String, such as a PrintStream under the debug property, causes
        // ClassCastException.
        return (String)environment.get(propName);
    }

    /**
     * Returns the environment property.
     *
     * @param propName property name
     * @param defaultValue default value
     * @return the property value
     */
    protected String getFromEnvironment(String propName, String defaultValue) {

        String value = (String)environment.get(propName);

        return value == null ? defaultValue : value;
    }

    /**
     * Returns the environment of this context.
     *
     * @return the environment
     * @exception NamingException if naming exception occurred
     */
    public Hashtable getEnvironment()
        throws NamingException {

        // A copy is returned, so callers cannot change this context's environment through it.
        return (Hashtable)environment.clone();
    }

    /**
     * Closes this context.
     *
     * @exception NamingException if naming exception occurred
     */
    public void close()
        throws NamingException {

        // Just release the reference.
        _dataSource = null;
    }

    // ----- Name parse operation -----

    /**
     * Returns the parser associated with the named context.
     *
     * @param name name of the context
     * @return the name parser
     * @exception NamingException if naming exception occurred
     */
    public NameParser getNameParser(String name)
        throws NamingException {

        return getNameParser(new CompositeName(name));
    }

    /**
     * Returns the parser associated with the named context.
     *
     * @param name name of the context
     * @return the name parser
     * @exception NamingException if naming exception occurred
     */
    public NameParser getNameParser(Name name)
        throws NamingException {

        Name dn;
        try {
            dn = parseName(name);
        } catch (CannotProceedException e) {
            // A CannotProceedException from parsing hands the rest of the name to the continuation
            // context, which supplies the parser.
            NameParser cparser = NamingManager.getContinuationContext(e).getNameParser(
                    e.getRemainingName());
            return cparser;
        }

        // The name has to resolve to an existing object, but the returned parser is the same one
        // for every name.
        debug("getNameParser", dn);

        // Make sure that the object exists.
        exists_internal(dn);

        return _parser;
    }

    // ----- lookup operation -----

    /**
     * Retrieves the named object, by converting the Java object to
     * the object the caller requested.
     *
     * @param name name of the object to look for
     * @return the object bound to <code>name</code>
     * @exception NamingException if naming exception occurred
     */
    public Object lookup(String name)
        throws NamingException {

        return lookup(new CompositeName(name));
    }

    /**
     * Retrieves the named object, by converting the Java object to
     * the object the caller requested.
     *
     * @param name name of the object to look for
     * @return the object bound to <code>name</code>
     * @exception NamingException if naming exception occurred
     */
    public Object lookup(Name name)
        throws NamingException {

        Name dn;
        try {
            dn = parseName(name);
        } catch (CannotProceedException e) {
            Context ctx = NamingManager.getContinuationContext(e);
            return ctx.lookup(e.getRemainingName());
        }

        return lookup_internal(dn);
    }

    /**
     * Internal routine for <code>lookup()</code>.
     */
    protected Object lookup_internal(Name dn)
        throws NamingException {
    
        debug("lookup", dn);

        // Root
        if (dn.size() == 0) {
            // The root is answered without a database connection.
            return newInstance();
        }

        // Find the designated object.
        Connection con = getConnection();
        try {
            Object obj = lookup(con, dn);

            // A null result from the subclass means the name is not bound.
            if (obj == null) {
                throw new NameNotFoundException(dn.toString());
            }

            // Convert the object to the object the client requested.
            obj = NamingManager.getObjectInstance(obj, dn, this, environment);

            return obj;
        } catch (NamingException e) {
            // NamingException is rethrown as is, so the generic handler below does not wrap it a
            // second time. Everything else, including exceptions from the object factories, is
            // wrapped with its root cause kept.
            throw e;
        } catch (Exception e) {
            NamingException x = new NamingException(/* resolved name, unresolved name */);
            x.setRootCause(e);
            throw x;
        } finally {
            // The connection is closed before the object is returned, so what lookup(con, dn) and
            // the factories produce must not rely on it remaining open.
            closeConnection(con);
        }
    }

    /**
     * Real routine for <code>lookup()</code>.
     */
    protected Object lookup(Connection con, Name dn)
        throws NamingException, SQLException {

        throw new OperationNotSupportedException("lookup");
    }

    /**
     * Throws <code>NameNotFoundException</code> if the object associated with
     * the specified name does not exist.
     */
    protected void exists_internal(Name dn)
        throws NamingException {

        // Root
        if (dn.size() == 0) {
            // The root always exists, and no connection is opened for it.
            return;
        }

        // Find the designated object.
        Connection con = getConnection();
        try {
            exists(con, dn);
        } catch (SQLException e) {
            NamingException x  = new NamingException(/* resolved name, unresolved name */);
            x.setRootCause(e);
            throw x;
        } finally {
            closeConnection(con);
        }
    }

    /**
     * Exists routine.
     */
    protected void exists(Connection con, Name dn)
        throws NamingException, SQLException {

        // Root
        if (dn.size() == 0) {
            return;
        }

        debug("exists", dn);

        // Find the designated object.
        Object obj = lookup(con, dn);
        // Objects that turn out to be contexts are closed, since only their existence was needed.
        // Other objects are left alone.
        if (obj == null) {
            throw new NameNotFoundException(dn.toString());
        }
        // Close the object if it is a context.
        try {
            ((Context)obj).close();
        } catch (ClassCastException e) {
        }
    }

    // ----- lookupLink operation -----

    /**
     * Retrieves the named object, but does not follow final link.
     *
     * @param name name of the object to retrieve
     * @return the object bound to <code>name</code>
     * @exception NamingException if naming exception occurred
     */
    public Object lookupLink(String name)
        throws NamingException {

        return lookupLink(new CompositeName(name));
    }

    /**
     * Retrieves the named object, but does not follow final link.
     *
     * @param name name of the object to retrieve
     * @return the object bound to <code>name</code>
     * @exception NamingException if naming exception occurred
     */
    public Object lookupLink(Name name)
        throws NamingException {

        Name dn;
        try {
            dn = parseName(name);
        } catch (CannotProceedException e) {
            Context ctx = NamingManager.getContinuationContext(e);
            return ctx.lookupLink(e.getRemainingName());
        }

        debug("lookupLink", dn);

        // Find the designated object.
        Connection con = getConnection();
        try {
            Object obj = lookupLink(con, dn);

            // Convert the object to the object the client requested.
            obj = NamingManager.getObjectInstance(obj, dn, this, environment);

            return obj;
        } catch (NamingException e) {
            throw e;
        } catch (Exception e) {
            NamingException x = new NamingException(/* resolved name, unresolved name */);
            x.setRootCause(e);
            throw x;
        } finally {
            closeConnection(con);
        }
    }

    /**
     * Real lookupLink() routine.
     */
    protected Object lookupLink(Connection con, Name dn)
        throws NamingException, SQLException {

        throw new OperationNotSupportedException("lookupLink");
    }

    // ----- bind operation -----

    /**
     * Performs a binding of a name to an object.  Throws
     * <code>NameAlreadyBoundException</code> if <code>name</code>
     * is already associated to another object.
     *
     * @param name name for the object
     * @param obj object to associate with <code>name</code>
     * @exception NamingException if naming exception occurred
     */
    public void bind(String name, Object obj)
        throws NamingException {

        bind(new CompositeName(name), obj);
    }

    /**
     * Performs a binding of a name to an object.  Throws
     * <code>NameAlreadyBoundException</code> if <code>name</code>
     * is already associated to another object.
     *
     * @param name name for the object
     * @param obj object to associate with <code>name</code>
     * @exception NamingException if naming exception occurred
     */
    public void bind(Name name, Object obj)
        throws NamingException {

        Name dn;
        try {
            dn = parseName(name);
        } catch (CannotProceedException e) {
            Context ctx = NamingManager.getContinuationContext(e);
            ctx.bind(e.getRemainingName(), obj);
            return;
        }

        // The debug() check avoids building the message, and calling obj.toString(), when
        // debugging is off.
        if (debug()) {
            debug("bind", dn + " -> " + obj);
        }

        // Convert the object to the server state.
        obj = NamingManager.getStateToBind(obj, dn, this, environment);

        Connection con = getConnection();
        try {
            bind(con, dn, obj);
        } catch (SQLException e) {
            NamingException x = new NamingException(/* resolved name, unresolved name */);
            x.setRootCause(e);
            throw x;
        } finally {
            closeConnection(con);
        }
    }

    /**
     * Real bind() routine.
     */
    protected void bind(Connection con, Name dn, Object obj)
        throws NamingException, SQLException {

        throw new OperationNotSupportedException("bind");
    }

    // ----- unbind operation -----

    /**
     * Disassociates the <code>name</code> from an object.
     *
     * @param name name of the object
     * @exception NamingException if naming exception occurred
     */
    public void unbind(String name)
        throws NamingException {

        unbind(new CompositeName(name));
    }

    /**
     * Disassociates the <code>name</code> from an object.
     *
     * @param name name of the object
     * @exception NamingException if naming exception occurred
     */
    public void unbind(Name name)
        throws NamingException {

        Name dn;
        try {
            dn = parseName(name);
        } catch (CannotProceedException e) {
            Context ctx = NamingManager.getContinuationContext(e);
            ctx.unbind(e.getRemainingName());
            return;
        }

        debug("unbind", dn);

        Connection con = getConnection();
        try {
            unbind(con, dn);
        } catch (SQLException e) {
            NamingException x = new NamingException(/* resolved name, unresolved name */);
            x.setRootCause(e);
            throw x;
        } finally {
            closeConnection(con);
        }
    }

    /**
     * Real unbind() routine.
     */
    protected void unbind(Connection con, Name dn)
        throws NamingException, SQLException {

        throw new OperationNotSupportedException("unbind");
    }

    // ----- rebind operation -----

    /**
     * Performs a binding of a name to an object.  Replaces
     * an existing binding.
     *
     * @param name name for the object
     * @param obj object to associate with <code>name</code>
     * @exception NamingException if naming exception occurred
     */
    public void rebind(String name, Object obj)
        throws NamingException {

        rebind(new CompositeName(name), obj);
    }

    /**
     * Performs a binding of a name to an object.  Replaces
     * an existing binding.
     *
     * @param name name for the object
     * @param obj object to associate with <code>name</code>
     * @exception NamingException if naming exception occurred
     */
    public void rebind(Name name, Object obj)
        throws NamingException {

        Name dn;
        try {
            dn = parseName(name);
        } catch (CannotProceedException e) {
            Context ctx = NamingManager.getContinuationContext(e);
            ctx.rebind(e.getRemainingName(), obj);
            return;
        }

        if (debug()) {
            debug("rebind", dn + " -> " + obj);
        }

        // Convert the object to the server state.
        obj = NamingManager.getStateToBind(obj, dn, this, environment);

        Connection con = getConnection();
        try {
            rebind(con, dn, obj);
        } catch (SQLException e) {
            NamingException x = new NamingException(/* resolved name, unresolved name */);
            x.setRootCause(e);
            throw x;
        } finally {
            closeConnection(con);
        }
    }

    /**
     * Real <code>rebind()</code> routine.
     */
    protected void rebind(Connection con, Name dn, Object obj)
        throws NamingException, SQLException {

        // unbind and bind run inside one transaction, so a failed bind rolls back the unbind.
        // Without a UserTransactionFactory, ut is null, commit and rollback do nothing, and a
        // failure in bind leaves the name unbound.
        UserTransaction ut = beginTx(con);
        try {
            unbind(con, dn);
            bind(con, dn, obj);
            commitTx(ut);
        } catch (NamingException e) {
            rollbackTx(ut);
            throw e;
        } catch (SQLException e) {
            rollbackTx(ut);
            throw e;
        } catch (RuntimeException e) {
            rollbackTx(ut);
            throw e;
        } catch (Error e) {
            rollbackTx(ut);
            throw e;
        }
    }

    // ----- rename operation -----

    /**
     * Binds a new name to the object bound with an old name and
     * unbinds the old name.
     *
     * @param oldName old name for the object
     * @param newName new name for the object
     * @exception NamingException if naming exception occurred
     */
    public void rename(String oldName, String newName)
        throws NamingException {

        rename(new CompositeName(oldName), new CompositeName(newName));
    }

    /**
     * Binds a new name to the object bound with an old name and
     * unbinds the old name.
     *
     * @param oldName old name for the object
     * @param newName new name for the object
     * @exception NamingException if naming exception occurred
     */
    public void rename(Name oldName, Name newName)
        throws NamingException {

        Name oldDN;
        Name newDN;
        try {
            // Both names are parsed before anything is done. If parsing either throws
            // CannotProceedException, the continuation receives the remaining old name and the
            // remaining new name.
            oldDN = parseName(oldName);
            newDN = parseName(newName);
        } catch (CannotProceedException e) {
            Context ctx = NamingManager.getContinuationContext(e);
            ctx.rename(e.getRemainingName(), e.getRemainingNewName());
            return;
        }

        if (debug()) {
            debug("rename", oldDN + " -> " + newDN);
        }

        Connection con = getConnection();
        try {
            rename(con, oldDN, newDN);
        } catch (SQLException e) {
            NamingException x = new NamingException(/* resolved name, unresolved name */);
            x.setRootCause(e);
            throw x;
        } finally {
            closeConnection(con);
        }
    }

    /**
     * Real rename() routine.
     */
    protected void rename(Connection con, Name oldDN, Name newDN)
        throws NamingException, SQLException {

        throw new OperationNotSupportedException("rename");
    }

    // ----- list operation -----

    /**
     * Lists all of the object names and their class names contained within the
     * specified context.
     *
     * @param name name of the context to list
     * @return the list of name-classname pairs
     * @exception NamingException if naming exception occurred
     */
    public NamingEnumeration list(String name)
        throws NamingException {

        return list(new CompositeName(name));
    }

    /**
     * Lists all of the object names and their class names contained within the
     * specified context.
     *
     * @param name name of the context to list
     * @return the list of name-classname pairs
     * @exception NamingException if naming exception occurred
     */
    public NamingEnumeration list(Name name)
        throws NamingException {

        return list(name, false);
    }

    /**
     * Lists all of the bindings contained within the
     * specified context.
     *
     * @param name name of the context to list
     * @return the list of bindings
     * @exception NamingException if naming exception occurred
     */
    public NamingEnumeration listBindings(String name)
        throws NamingException {

        return listBindings(new CompositeName(name));
    }

    /**
     * Lists all of the bindings contained within the
     * specified context.
     *
     * @param name name of the context to list
     * @return the list of bindings
     * @exception NamingException if naming exception occurred
     */
    public NamingEnumeration listBindings(Name name)
        throws NamingException {

        return list(name, true);
    }

    /**
     * Internal <code>list()</code> routine.
     */
    private NamingEnumeration list(Name name, boolean binding)
        throws NamingException {

        Name dn;
        String method;
        try {
            dn = parseName(name);
            // The method name is used only as the debug label.
            method = binding ? "listBindings" : "list";
        } catch (CannotProceedException e) {
            Context ctx = NamingManager.getContinuationContext(e);
            return binding ? ctx.listBindings(e.getRemainingName()) : ctx.list(e.getRemainingName());
        }

        debug(method, dn);

        // On success the connection is deliberately not closed, because it goes along with the
        // returned enumeration. It is closed here only on the failure paths below, for every kind
        // of throwable.
        Connection con = getConnection();
        try {
            return list(con, dn, binding);
        } catch (SQLException e) {
            closeConnection(con);

            NamingException x = new NamingException(/* resolved name, unresolved name */);
            x.setRootCause(e);
            throw x;
        } catch (NamingException e) {
            closeConnection(con);

            throw e;
        } catch (RuntimeException e) {
            closeConnection(con);

            throw e;
        } catch (Error e) {
            closeConnection(con);

            throw e;
        }
    }

    /**
     * Real list() routine.
     */
    protected NamingEnumeration list(Connection con, Name dn, boolean binding)
        throws NamingException, SQLException {

        throw new OperationNotSupportedException("list");
    }

    // ----- createSubcontext operation -----

    /**
     * Creates a new context with the given name.
     *
     * @param name name of the subcontext to create
     * @return the newly created context
     * @exception NamingException if naming exception occurred
     */
    public Context createSubcontext(String name)
        throws NamingException {

        return createSubcontext(new CompositeName(name));
    }

    /**
     * Creates a new context with the given name.
     *
     * @param name name of the subcontext to create
     * @return the newly created context
     * @exception NamingException if naming exception occurred
     */
    public Context createSubcontext(Name name)
        throws NamingException {

        Name dn;
        try {
            dn = parseName(name);
        } catch (CannotProceedException e) {
            Context ctx = NamingManager.getContinuationContext(e);
            return ctx.createSubcontext(e.getRemainingName());
        }

        debug("createSubcontext", dn);

        Connection con = getConnection();
        try {
            return createSubcontext(con, dn);
        } catch (SQLException e) {
            NamingException x = new NamingException(/* resolved name, unresolved name */);
            x.setRootCause(e);
            throw x;
        } finally {
            closeConnection(con);
        }
    }

    /**
     * Real createSubcontext() routine.
     */
    protected Context createSubcontext(Connection con, Name dn)
        throws NamingException, SQLException {

        throw new OperationNotSupportedException("createSubcontext");
    }

    // ----- destroySubcontext operation -----

    /**
     * Destroys the named context and removes it from the namespace.
     *
     * @param name name of the subcontext to destroy
     * @exception NamingException if naming exception occurred
     */
    public void destroySubcontext(String name)
        throws NamingException {

        destroySubcontext(new CompositeName(name));
    }

    /**
     * Destroys the named context and removes it from the namespace.
     *
     * @param name name of the subcontext to destroy
     * @exception NamingException if naming exception occurred
     */
    public void destroySubcontext(Name name)
        throws NamingException {

        Name dn;
        try {
            dn = parseName(name);
        } catch (CannotProceedException e) {
            Context ctx = NamingManager.getContinuationContext(e);
            ctx.destroySubcontext(e.getRemainingName());
            return;
        }

        debug("destroySubcontext", dn);

        Connection con = getConnection();
        try {
            destroySubcontext(con, dn);
        } catch (SQLException e) {
            NamingException x = new NamingException(/* resolved name, unresolved name */);
            x.setRootCause(e);
            throw x;
        } finally {
            closeConnection(con);
        }
    }

    /**
     * Real destroySubcontext() routine.
     */
    protected void destroySubcontext(Connection con, Name dn)
        throws NamingException, SQLException {

        throw new OperationNotSupportedException("destroySubcontext");
    }

    // ----- JDBC operations -----

    /**
     * Returns a new <code>Connection</code> object for the
     * implicit JDBC operations.
     *
     * @return a new <code>Connection</code> object
     * @exception NamingException if naming exception occurred
     */
    protected Connection getConnection()
        throws NamingException {

        Connection con;
        try {
            // A connection failure is reported as NamingException, with the SQLException as its
            // root cause.
            con = _dataSource.getConnection();
        } catch (SQLException e) {
            // Throws NamingException instead.
            NamingException x = new NamingException(/* resolved name */);
            x.setRootCause(e);

            throw x;
        }

        // This statement cache size will be ignored if the driver does not support this extension.
        if (_hasSetStmtCacheSize) {
            try {
                con.getClass().getMethod("setStmtCacheSize", new Class[] {int.class}).invoke(
                    con,
                    new Object[] {new Integer(10)});
            } catch (Exception e) {
                _hasSetStmtCacheSize = false;
            }
        }

        return con;
    }

    /**
     * Closes the <code>Connection</code>, ignoring
     * any <code>SQLException</code> if occurred.
     *
     * @param con the <code>Connection</code> to close
     */
    protected void closeConnection(Connection con) {

        if (con != null) {
            try {
                con.close();
            } catch (SQLException e) {
                // A failure to close is only logged, so that it does not hide the outcome of the
                // operation.
                debug("closeConnection", "[IGNORED] " + e);
            }
        }
    }

    /**
     * Closes the <code>Statement</code>, ignoring
     * any <code>SQLException</code> if occurred.
     * 
     * @param stmt the <code>Statement</code> to close
     */
    protected void closeStatement(Statement stmt) {

        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                debug("closeStatement", "[IGNORED] " + e);
            }
        }
    }

    /**
     * Closes the <code>ResultSet</code>, ignoring
     * any <code>SQLException</code> if occurred.
     * 
     * @param rs the <code>ResultSet</code> to close
     */
    protected void closeResultSet(ResultSet rs) {

        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                debug("closeStatement", "[IGNORED] " + e);
            }
        }
    }

    /**
     * Returns <code>true</code> if the specified string is a SQL
     * keyword; <code>false</code> otherwise.
     *
     * @param con <code>Connection</code> object
     * @param sqlKeyword string to check for
     * @return <code>true</code> if the specified string is a SQL
     *   keyword; <code>false</code> otherwise
     * @exception SQLException if SQL exception occurred
     */
    protected boolean isSQLKeyword(Connection con, String sqlKeyword)
        throws SQLException {

        // The keyword list is read once per instance from the first connection and reused for all
        // later calls.
        if (_sqlKeywords == null) {
            _sqlKeywords = con.getMetaData().getSQLKeywords();
            // workaround
            if ("DB2/6000".equals(con.getMetaData().getDatabaseProductName())) {
                // Extra keywords are appended for this one database product, named as the driver
                // reports it.
                _sqlKeywords += ",NEXTVAL FOR";
            }
        }

        // This is a substring search over the comma-separated keyword string, so part of a
        // keyword, or text spanning a comma, also counts as a match.
        return _sqlKeywords.indexOf(sqlKeyword) != -1;
    }

    /**
     * Starts a transaction.
     *
     * @exception NamingException if naming exception occurred
     */
    protected UserTransaction beginTx(Connection con)
        throws NamingException {

        if (_utFactory == null) {
            // With no factory, work on the connection is not grouped into a transaction, and
            // callers get null.
            return null;
        }

        try {
            UserTransaction ut = _utFactory.newUserTransaction(con);
            ut.begin();
            return ut;
        } catch (Exception e) {
            NamingException x = new NamingException(/* resolved name, unresolved name */);
            x.setRootCause(e);

            throw x;
        }
    }

    /**
     * Commits a transaction.
     *
     * @param ut user transaction
     * @exception NamingException if naming exception occurred
     */
    protected void commitTx(UserTransaction ut)
        throws NamingException {

        // commitTx and rollbackTx test _utFactory, not ut. A null ut is expected here only because
        // beginTx returned null for a null factory.
        if (_utFactory == null) {
            return;
        }

        try {
            ut.commit();
        } catch (Exception e) {
            NamingException x = new NamingException(/* resolved name, unresolved name */);
            x.setRootCause(e);
            throw x;
        }
    }

    /**
     * Rolls back a transaction.
     *
     * @param ut user transaction
     */
    protected void rollbackTx(UserTransaction ut) {

        if (_utFactory == null) {
            return;
        }

        // Ignore any exceptions.
        try {
            // If rollback throws, setRollbackOnly is skipped. Any exception from either call is
            // only logged.
            ut.rollback();
            ut.setRollbackOnly();
        } catch (Exception e) {
            debug("rollbackTx", "[IGNORED] " + e);
        }
    }

    /**
     * Writes the message to the debug stream, if any.
     *
     * @param className class name
     * @param method method name
     * @param ret return value
     */
    public final void debug(String className, String method, Object ret) {

        if (_debug == null) {
            return;
        }

        // A null value prints as an empty string after the colon.
        _debug.println("*** " + className + "." + method + ": " + (ret == null ? "" : ret.toString()));
    }

    /**
     * Returns <code>true</code> if debugging mode is set;
     * <code>false</code> otherwise.
     */
    protected final boolean debug() {

        return _debug != null;
    }

    /**
     * Writes the debugging message.
     *
     * @param method method name
     * @param ret return value
     */
    protected void debug(String method, Object ret) {

        // Messages carry the runtime class name, so each subclass logs under its own name.
        debug(_className, method, ret);
    }
}
