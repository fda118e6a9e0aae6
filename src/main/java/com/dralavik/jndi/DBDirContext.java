/*
 * Implements the directory half of a naming context stored in a database. Most public methods
 * parse the name first; names that cross into another naming system go to a continuation context
 * from DirectoryManager. Otherwise the method takes a connection, runs a protected overload that
 * receives it, wraps any SQLException in a NamingException with the SQL error as root cause, and
 * closes the connection. The connection-taking overloads for bind, rebind, createSubcontext and
 * modifyAttributes open a transaction with beginTx, commit on success, and roll back before
 * rethrowing any exception. List, lookup, exists and getAttributes are built on the protected
 * attribute search, and replace is built on remove plus add, so a subclass supplies those
 * operations.
 */
package com.dralavik.jndi;

import com.sun.jndi.toolkit.dir.SearchFilter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.spi.DirStateFactory;
import javax.naming.spi.DirectoryManager;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

/**
 * Abstract: the protected search hooks, the schema hooks and every modification other than replace
 * throw OperationNotSupportedException here, so they work only in a subclass that overrides them.
 */
public abstract class DBDirContext extends DBContext implements DirContext2 {


    /**
     * Builds a root context from the environment, data source, transaction factory and name
     * parser; all four constructors only forward their arguments to the matching DBContext
     * constructor.
     */
    protected DBDirContext(Hashtable env,
                 DataSource dataSource, UserTransactionFactory utFactory,
                 DBNameParser nameParser)
        throws NamingException
    {
        super(env, dataSource, utFactory, nameParser);
    }

    protected DBDirContext(DBContext context)
        throws NamingException
    {
        super(context);
    }

    protected DBDirContext(DBContext context, Name name)
        throws NamingException
    {
        super(context, name);
    }

    protected DBDirContext(DBContext context, String name)
        throws NamingException
    {
        super(context, name);
    }

    /////////////////////////////////////////////////////////////////////
    //
    // List, lookup, exists (internal)
    //
    /////////////////////////////////////////////////////////////////////

    protected NamingEnumeration list(Connection conn, Name name,
                                     boolean objectsNeeded)
        throws NamingException, SQLException
    {
        // One level below name, with no count or time limit and an empty returning-attributes
        // array so no attribute values are fetched; objectsNeeded decides whether each result
        // carries its bound object.
        SearchControls controls = new SearchControls(SearchControls.ONELEVEL_SCOPE,
                                                     0, /* count limit */
                                                     0, /* time limit */
                                                     new String[0], /* return attrs */
                                                     objectsNeeded,
                                                     false /* dereference links */);
        // The caller owns conn and its closing; the search overload used here is the one that
        // throws in this class, so listing works only once a subclass overrides it.
        return search(conn, name, (Attributes) null /* filters */, controls);
    }

    protected Object lookup(Connection conn, Name name)
        throws NamingException, SQLException
    {
        // An empty name refers to this context itself, so a fresh context instance is returned
        // without querying the database.
        if (name.size() == 0)
            return newInstance();

        // Object scope with a count limit of 2 rather than 1: asking for one more than expected
        // lets a second match show up in hasMore below instead of being cut off silently.
        SearchControls controls = new SearchControls(SearchControls.OBJECT_SCOPE,
                                         2, /* count limit */
                                                     0, /* time limit */
                                                     new String[0], /* return attrs */
                                                     true, /* return object */
                                                     false /* dereference links */);
        NamingEnumeration2 results = search(conn, name, (Attributes) null /* filters */, controls);
        try {
            // Both zero and two matches break the one-row-per-name rule this lookup depends on,
            // and both surface as InternalError rather than as a NamingException.
            if (!results.hasMore())
                throw new InternalError(); // Object should have been found

            Object obj = ((SearchResult) results.next()).getObject();
            if (results.hasMore())
                throw new InternalError(); // There should only have been one
            return obj;
        }
        finally {
            // Runs on every exit, including the InternalError paths, so the enumeration is always
            // closed with finishProcessing false.
            results.close(false /* finishProcessing */);
        }
    }

    protected void exists(Connection conn, Name name)
        throws NamingException, SQLException
    {
        // The empty name is this context, which exists by definition, so no query is run.
        if (name.size() == 0)
            return;

        // The same one-object search as lookup, but with return-object false, so only presence is
        // checked; the count limit of 2 again exposes duplicates.
        SearchControls controls = new SearchControls(SearchControls.OBJECT_SCOPE,
                                         2, /* count limit */
                                                     0, /* time limit */
                                                     new String[0], /* return attrs */
                                                     false, /* {don't} return object */
                                                     false /* dereference links */);
        NamingEnumeration2 results = search(conn, name, (Attributes) null /* filters */, controls);
        try {
            if (!results.hasMore())
                throw new InternalError(); // Object should have been found

            // The single result is consumed only so that hasMore can then confirm no second row
            // follows.
            results.next();
            if (results.hasMore())
                throw new InternalError(); // There should only have been one
        }
        finally {
            results.close(false /* finishProcessing */);
        }
    }

    /////////////////////////////////////////////////////////////////////
    //
    // DirContext interface: bind, rebind and createSubcontext
    //
    /////////////////////////////////////////////////////////////////////

    public void bind(String name, Object obj, Attributes attrs)
        throws NamingException
    {
        // String names are parsed as a CompositeName, so '/' splits components before parseName
        // sees them.
        bind(new CompositeName(name), obj, attrs);
    }

    public void bind(final Name name, Object obj, Attributes attrs)
        throws NamingException
    {
        final Name xName;
        try {
            xName = parseName(name);
        }
        catch (CannotProceedException cpe) {
            DirectoryManager.getContinuationDirContext(cpe).bind(cpe.getRemainingName(), obj, attrs);
            return;
        }
        if (debug())
            debug("bind", xName + " " + attrs + " -> " + obj);

        // State factories named in the environment may replace both the object and the attributes;
        // the returned pair is what gets stored, so later steps never see the caller's originals.
        DirStateFactory.Result result =
            DirectoryManager.getStateToBind(obj, xName, this,
                                            environment, attrs);
        obj = result.getObject();
        attrs = result.getAttributes();

        // The connection is closed in finally on every path, and an SQLException comes back as a
        // NamingException whose root cause is the SQL error.
        Connection conn = getConnection();
        try {
            bind(conn, xName, obj, attrs);
        }
        catch (SQLException se) {
            NamingException ne = new NamingException();
            ne.setRootCause(se);
            throw ne;
        }
        finally {
            closeConnection(conn);
        }
    }

    protected void bind(Connection conn, Name name, Object obj,
                        Attributes attrs)
        throws NamingException, SQLException
    {
        UserTransaction tx;

        // The binding and the attribute addition share one transaction, so attributes that fail to
        // add also undo the binding.
        tx = beginTx(conn);
        try {
            bind(conn, name, obj);
            // With no explicit attributes, a DirContext being bound contributes its own
            // attributes, read with getAttributes on the empty name; an explicit empty Attributes
            // skips this and is still passed to ADD_ATTRIBUTE.
            if (attrs == null && obj instanceof DirContext) {
                DirContext objDir = (DirContext) obj;
                attrs = objDir.getAttributes("");
            }
            if (attrs != null)
                modifyAttributes(conn, name, DirContext.ADD_ATTRIBUTE, attrs);
            commitTx(tx);
        }
        catch (SQLException se) {
            rollbackTx(tx);
            throw se;
        }
        catch (NamingException ne) {
            rollbackTx(tx);
            throw ne;
        }
        catch (RuntimeException re) {
            rollbackTx(tx);
            throw re;
        }
        catch (Error e) {
            rollbackTx(tx);
            throw e;
        }
    }

    public void rebind(String name, Object obj, Attributes attrs)
        throws NamingException
    {
        rebind(new CompositeName(name), obj, attrs);
    }

    public void rebind(final Name name, Object obj, Attributes attrs)
        throws NamingException
    {
        final Name xName;
        try {
            xName = parseName(name);
        }
        catch (CannotProceedException cpe) {
            DirectoryManager.getContinuationDirContext(cpe).rebind(cpe.getRemainingName(), obj, attrs);
            return;
        }
        if (debug())
            debug("rebind", xName + " " + attrs + " -> " + obj);

        DirStateFactory.Result result =
            DirectoryManager.getStateToBind(obj, xName, this,
                                            environment, attrs);
        obj = result.getObject();
        attrs = result.getAttributes();

        Connection conn = getConnection();
        try {
            rebind(conn, xName, obj, attrs);
        }
        catch (SQLException se) {
            NamingException ne = new NamingException();
            ne.setRootCause(se);
            throw ne;
        }
        finally {
            closeConnection(conn);
        }
    }

    protected void rebind(Connection conn, Name name, Object obj,
                          Attributes attrs)
        throws NamingException, SQLException
    {
        UserTransaction tx;

        tx = beginTx(conn);
        try {
            // Unbind and bind run inside one transaction, so a failing bind or attribute add rolls
            // back the unbind as well; the inner bind calls beginTx again while this transaction
            // is open.
            unbind(conn, name);
            bind(conn, name, obj, attrs);
            commitTx(tx);
        }
        catch (NamingException ne) {
            rollbackTx(tx);
            throw ne;
        }
        catch (SQLException se) {
            rollbackTx(tx);
            throw se;
        }
        catch (RuntimeException re) {
            rollbackTx(tx);
            throw re;
        }
        catch (Error e) {
            rollbackTx(tx);
            throw e;
        }
    }

    public DirContext createSubcontext(String name, Attributes attrs)
        throws NamingException
    {
        return createSubcontext(new CompositeName(name), attrs);
    }

    public DirContext createSubcontext(final Name name, Attributes attrs)
        throws NamingException
    {
        final Name xName;
        try {
            xName = parseName(name);
        }
        catch (CannotProceedException cpe) {
            // The continuation context creates the subcontext, and whatever it returns goes
            // straight back to the caller.
            return DirectoryManager.getContinuationDirContext(cpe).createSubcontext(cpe.getRemainingName(), attrs);
        }
        if (debug()) {
            debug("createSubcontext", xName + " " + attrs);
        }

        Connection conn = getConnection();
        try {
            return createSubcontext(conn, xName, attrs);
        }
        catch (SQLException se) {
            NamingException ne = new NamingException();
            ne.setRootCause(se);
            throw ne;
        }
        finally {
            closeConnection(conn);
        }
    }

    protected DirContext createSubcontext(Connection conn, Name name,
                                          Attributes attrs)
        throws NamingException, SQLException
    {
        UserTransaction tx;

        tx = beginTx(conn);
        try {
            // The cast to DirContext turns a non-directory result into a ClassCastException, which
            // the RuntimeException handler rolls back.
            DirContext ctx = (DirContext) createSubcontext(conn, name);
            // Unlike bind, a non-null but empty Attributes skips the ADD_ATTRIBUTE step entirely.
            if (attrs != null && attrs.size() > 0)
                modifyAttributes(conn, name, DirContext.ADD_ATTRIBUTE, attrs);
            commitTx(tx);
            // The context is returned only after the commit, so a caller never receives a
            // subcontext whose creation was rolled back.
            return ctx;
        }
        catch (SQLException se) {
            rollbackTx(tx);
            throw se;
        }
        catch (NamingException ne) {
            rollbackTx(tx);
            throw ne;
        }
        catch (RuntimeException re) {
            rollbackTx(tx);
            throw re;
        }
        catch (Error e) {
            rollbackTx(tx);
            throw e;
        }
    }

    /////////////////////////////////////////////////////////////////////
    //
    // DirContext interface: getAttributes
    //
    /////////////////////////////////////////////////////////////////////

    public Attributes getAttributes(String name) throws NamingException
    {
        // A null id array asks the search for every attribute.
        return getAttributes(name, null /* all attributes */);
    }

    public Attributes getAttributes(Name name) throws NamingException
    {
        return getAttributes(name, null /* get all attributes */);
    }

    public Attributes getAttributes(String name, String[] attrIds)
        throws NamingException
    {
        return getAttributes(new CompositeName(name), attrIds);
    }

    public Attributes getAttributes(final Name name, final String[] attrIds)
        throws NamingException
    {
        final Name xName;
        try {
            xName = parseName(name);
        }
        catch (CannotProceedException cpe) {
            return DirectoryManager.getContinuationDirContext(cpe).getAttributes(cpe.getRemainingName(), attrIds);
        }
        debug("getAttributes", xName);

        Connection conn = getConnection();
        try {
            return getAttributes(conn, xName, attrIds);
        }
        catch (SQLException se) {
            NamingException ne = new NamingException();
            ne.setRootCause(se);
            throw ne;
        }
        finally {
            closeConnection(conn);
        }
    }

    protected Attributes getAttributes(Connection conn, Name name,
                                       String[] attrIds)
        throws NamingException, SQLException
    {
        // attrIds become the returning attributes of an object-scope search, so null returns all
        // attributes and an empty array returns none; return-object is false because only
        // attributes are needed.
        SearchControls controls = new SearchControls(SearchControls.OBJECT_SCOPE,
                                         2, /* count limit */
                                                     0, /* time limit */
                                                     attrIds, /* return attrs */
                                                     false, /* {don't} return object */
                                                     false /* dereference links */);
        NamingEnumeration2 results = search(conn, name, (Attributes) null,
                                            controls);
        try {
            Attributes attrs;
            if (!results.hasMore())
                throw new InternalError(); // Object should have been found

            // Only the sole result's attributes are returned; a second row for the same name is
            // reported as InternalError.
            attrs = ((SearchResult) results.next()).getAttributes();
            if (results.hasMore())
                throw new InternalError(); // There should only have been one

            return attrs;
        }
        finally {
            results.close(false /* finishProcessing */);
        }
    }

    /////////////////////////////////////////////////////////////////////
    //
    // DirContext interface: modifyAttributes
    //
    /////////////////////////////////////////////////////////////////////

    public void modifyAttributes(String name, ModificationItem[] mods)
        throws NamingException
    {
        // An empty modification list is a no-op that returns before the name is parsed, so it
        // succeeds for any name; a null array throws NullPointerException here.
        if (mods.length == 0)
            return;

        modifyAttributes(new CompositeName(name), mods);
    }

    public void modifyAttributes(final Name name, final ModificationItem[] mods)
        throws NamingException
    {
        // Checked again because callers can enter through the Name overload directly.
        if (mods.length == 0)
            return;

        final Name xName;
        try {
            xName = parseName(name);
        }
        catch (CannotProceedException cpe) {
            DirectoryManager.getContinuationDirContext(cpe).modifyAttributes(cpe.getRemainingName(), mods);
            return;
        }
        debug("modifyAttributes", xName);

        Connection conn = getConnection();
        try {
            modifyAttributes(conn, xName, mods);
        }
        catch (SQLException se) {
            NamingException ne = new NamingException();
            ne.setRootCause(se);
            throw ne;
        }
        finally {
            closeConnection(conn);
        }
    }

    protected void modifyAttributes(Connection conn, Name name,
                                    ModificationItem[] mods)
        throws NamingException, SQLException
    {
        UserTransaction tx;

        tx = beginTx(conn);
        try {
            // Each ModificationItem becomes a one-attribute set passed to the per-operation
            // overload, in array order and within one transaction; for example, mods {REPLACE cn,
            // ADD mail} makes a REPLACE call for cn and then an ADD call for mail, and a failure
            // on mail rolls back the cn change.
            for (int i = 0; i < mods.length; i++) {
                Attributes attrs = new BasicAttributes();
                attrs.put(mods[i].getAttribute());
                modifyAttributes(conn, name, mods[i].getModificationOp(), attrs);
            }
            commitTx(tx);
        }
        catch (SQLException se) {
            rollbackTx(tx);
            throw se;
        }
        catch (NamingException ne) {
            rollbackTx(tx);
            throw ne;
        }
        catch (RuntimeException re) {
            rollbackTx(tx);
            throw re;
        }
        catch (Error e) {
            rollbackTx(tx);
            throw e;
        }
    }

    public void modifyAttributes(String name, int modificationOp, Attributes attrs)
        throws NamingException
    {
        // An empty attribute set is a no-op and is checked before name parsing, as in the
        // ModificationItem overloads.
        if (attrs.size() == 0)
            return;

        modifyAttributes(new CompositeName(name), modificationOp, attrs);
    }

    public void modifyAttributes(final Name name, final int modificationOp,
                                 final Attributes attrs)
        throws NamingException
    {
        if (attrs.size() == 0)
            return;

        final Name xName;
        try {
            xName = parseName(name);
        }
        catch (CannotProceedException cpe) {
            DirectoryManager.getContinuationDirContext(cpe).modifyAttributes(cpe.getRemainingName(), modificationOp, attrs);
            return;
        }
        if (debug()) {
            debug("modifyAttributes",
                  xName + ": " + modificationOp + ", " + attrs);
        }

        Connection conn = getConnection();
        try {
            modifyAttributes(conn, xName, modificationOp, attrs);
        }
        catch (SQLException se) {
            NamingException ne = new NamingException();
            ne.setRootCause(se);
            throw ne;
        }
        finally {
            closeConnection(conn);
        }
    }

    protected void modifyAttributes(Connection conn, Name name,
                                    int modificationOp, Attributes attrs)
        throws NamingException, SQLException
    {
        // Only REPLACE_ATTRIBUTE is handled here; ADD_ATTRIBUTE and REMOVE_ATTRIBUTE reach the
        // default branch and throw, so they work only through a subclass override, and a replace
        // then reaches those overrides by dynamic dispatch.
        switch (modificationOp) {
        case DirContext.REPLACE_ATTRIBUTE:
            if (debug())
                debug("modifyAttributes", "REPLACE_ATTRIBUTE: " + attrs);

            UserTransaction tx;

            tx = beginTx(conn);
            NamingEnumeration attrsEnum = null;
            try {
                // remAttrs holds one value-less BasicAttribute per id in attrs, and removing an
                // attribute with no values removes it entirely; for attrs {cn: a, b}, all old cn
                // values go before cn a, b is added.
                Attributes remAttrs = new BasicAttributes();

                // Replace is a removal of the named attributes followed by an add
                attrsEnum = attrs.getIDs();
                while (attrsEnum.hasMore()) {
                    Attribute attr = new BasicAttribute((String) attrsEnum.next());
                    remAttrs.put(attr);
                }

                // Remove must come before add, because in the other order the newly added values
                // would be deleted as well.
                modifyAttributes(conn, name, DirContext.REMOVE_ATTRIBUTE,
                                 remAttrs);
                modifyAttributes(conn, name, DirContext.ADD_ATTRIBUTE,
                                 attrs);
                commitTx(tx);
            }
            catch (SQLException se) {
                rollbackTx(tx);
                throw se;
            }
            catch (NamingException ne) {
                rollbackTx(tx);
                throw ne;
            }
            catch (RuntimeException re) {
                rollbackTx(tx);
                throw re;
            }
            catch (Error e) {
                rollbackTx(tx);
                throw e;
            }
            finally {
                // The id enumeration is closed on every exit, after any rollback in the catch
                // blocks has run.
                if (attrsEnum != null)
                    attrsEnum.close();
            }
            return;

        default:
            // The message is the numeric operation code, for example "1" for ADD_ATTRIBUTE.
            throw new OperationNotSupportedException("" + modificationOp);
        }

    }

    /////////////////////////////////////////////////////////////////////
    //
    // DirContext interface: search
    //
    /////////////////////////////////////////////////////////////////////

    public NamingEnumeration search(String name, Attributes matchingAttrs)
        throws NamingException
    {
        return search(new CompositeName(name), matchingAttrs);
    }

    public NamingEnumeration search(Name name, Attributes matchingAttrs)
        throws NamingException
    {
        return search(name, matchingAttrs, (String[]) null /* all attributes */);
    }

    public NamingEnumeration search(String name, Attributes matchingAttrs,
                                    String[] attributesToReturn)
        throws NamingException
    {
        return search(new CompositeName(name), matchingAttrs, attributesToReturn);
    }

    public NamingEnumeration search(Name name, Attributes matchingAttrs,
                                    String[] attributesToReturn)
        throws NamingException
    {
        // An attribute-matching search covers only the named context's direct children, with no
        // limits, and never returns bound objects.
        SearchControls controls =
            new SearchControls(SearchControls.ONELEVEL_SCOPE,
                               0, /* count limit */
                               0, /* time limit */
                               attributesToReturn, /* return attrs */
                               false, /* {don't} return object */
                               false /* dereference links */);

        return search(name, matchingAttrs, controls);
    }

    public NamingEnumeration search(String name, Attributes matchingAttrs,
                                    SearchControls searchControls)
        throws NamingException
    {
        return search(new CompositeName(name), matchingAttrs, searchControls);
    }

    public NamingEnumeration search(final Name name, Attributes matchingAttrs,
                                    SearchControls searchControls)
        throws NamingException
    {
        final Name xName;
        try {
            xName = parseName(name);
        }
        catch (CannotProceedException cpe) {
            DirContext continuationDirContext =
                DirectoryManager.getContinuationDirContext(cpe);
            try {
                // A continuation that is also a DirContext2 accepts the full SearchControls; any
                // other DirContext gets only the returning attributes, so the scope, limits and
                // return-object settings are dropped for it.
                return ((DirContext2) continuationDirContext).
                    search(cpe.getRemainingName(),
                           matchingAttrs, searchControls);
            }
            catch (ClassCastException cce) {
                return continuationDirContext.
                    search(cpe.getRemainingName(),
                           matchingAttrs,
                           searchControls.getReturningAttributes());
            }
        }
        if (debug())
            debug("search", xName + ": " + matchingAttrs);

        // The connection is closed only when the search throws; on success it is left open for the
        // returned enumeration, which was produced on it.
        Connection conn = getConnection();
        try {
            return search(conn, xName, matchingAttrs, searchControls);
        }
        catch (SQLException se) {
            closeConnection(conn);
            NamingException ne = new NamingException();
            ne.setRootCause(se);
            throw ne;
        }
        catch (NamingException ne) {
            closeConnection(conn);
            throw ne;
        }
        catch (RuntimeException re) {
            closeConnection(conn);
            throw re;
        }
        catch (Error e) {
            closeConnection(conn);
            throw e;
        }
    }

    /**
     * This attribute-filter hook feeds list, lookup, exists, getAttributes and the public
     * attribute searches, which pass ONELEVEL or OBJECT scope and read each result as a
     * SearchResult; here it only throws.
     */
    protected NamingEnumeration2 search(Connection conn, Name name,
                                        Attributes filtersAttrs,
                                        SearchControls searchControls)
        throws NamingException, SQLException
    {
        throw new OperationNotSupportedException("search");
    }

    public NamingEnumeration search(String name, String filter,
                                    SearchControls searchControls)
        throws NamingException
    {
        return search(new CompositeName(name), filter, searchControls);
    }

    public NamingEnumeration search(final Name name, String filter,
                                    SearchControls searchControls)
        throws NamingException
    {
        // A null filter is rejected before parsing, even for names that would go on to a
        // continuation context.
        if (filter == null)
            throw new InvalidSearchFilterException();

        final Name xName;
        try {
            xName = parseName(name);
        }
        catch (CannotProceedException cpe) {
            return DirectoryManager.getContinuationDirContext(cpe).
                search(cpe.getRemainingName(), filter, searchControls);
        }
        if (debug())
            debug("search",
                  xName + " {" + searchControls + "}: " + filter);

        Connection conn = getConnection();
        try {
            return search(conn, xName, filter, searchControls);
        }
        catch (SQLException se) {
            closeConnection(conn);
            NamingException ne = new NamingException();
            ne.setRootCause(se);
            throw ne;
        }
        catch (NamingException ne) {
            closeConnection(conn);
            throw ne;
        }
        catch (RuntimeException re) {
            closeConnection(conn);
            throw re;
        }
        catch (Error e) {
            closeConnection(conn);
            throw e;
        }
    }

    public NamingEnumeration search(String name, String filter,
                                    Object[] args, SearchControls searchControls)
        throws NamingException
    {
        // The filter's {i} placeholders are filled from args by SearchFilter.format, then the
        // plain string-filter search runs on the result.
        return search(name, SearchFilter.format(filter, args), searchControls);
    }

    public NamingEnumeration search(final Name name, String filter,
                                    Object[] args, SearchControls searchControls)
        throws NamingException
    {
        return search(name, SearchFilter.format(filter, args), searchControls);
    }

    protected NamingEnumeration search(Connection conn, Name name,
                                       String filter,
                                       SearchControls searchControls)
        throws NamingException, SQLException
    {
        // The string-filter hook throws here, so filter searches need a subclass override.
        throw new OperationNotSupportedException("search");
    }

    /////////////////////////////////////////////////////////////////////
    //
    // DirContext interface: schema
    //
    /////////////////////////////////////////////////////////////////////

    public DirContext getSchema(String name)
        throws NamingException
    {
        return getSchema(new CompositeName(name));
    }

    public DirContext getSchema(final Name name)
        throws NamingException
    {
        final Name xName;
        try {
            xName = parseName(name);
        }
        catch (CannotProceedException cpe) {
            return DirectoryManager.getContinuationDirContext(cpe).
                getSchema(cpe.getRemainingName());
        }
        debug("getSchema", xName);
        // exists_internal runs on the parsed name before the schema hook, so its check comes
        // first.
        exists_internal(xName);

        try {
            // The schema hooks receive the data source and transaction factory fields instead of a
            // connection, so this method opens and closes no connection.
            return getSchema(_dataSource, _utFactory, xName);
        }
        catch (SQLException se) {
            NamingException ne = new NamingException();
            ne.setRootCause(se);
            throw ne;
        }
    }

    protected DirContext getSchema(final DataSource dataSource,
                                   final UserTransactionFactory utFactory,
                                   Name name)
        throws NamingException, SQLException
    {
        // Returns the schema context in an override; here it throws.
        throw new OperationNotSupportedException("getSchema");
    }

    public DirContext getSchemaClassDefinition(String name)
        throws NamingException
    {
        return getSchemaClassDefinition(new CompositeName(name));
    }

    public DirContext getSchemaClassDefinition(final Name name)
        throws NamingException
    {
        final Name xName;
        try {
            xName = parseName(name);
        }
        catch (CannotProceedException cpe) {
            return DirectoryManager.getContinuationDirContext(cpe).
                getSchemaClassDefinition(cpe.getRemainingName());
        }
        debug("getSchemaClassDefinition", xName);
        // The same existence check and fields as getSchema, passed to the class-definition hook.
        exists_internal(xName);

        try {
            return getSchemaClassDefinition(_dataSource, _utFactory, xName);
        }
        catch (SQLException se) {
            NamingException ne = new NamingException();
            ne.setRootCause(se);
            throw ne;
        }
    }

    protected DirContext getSchemaClassDefinition(DataSource dataSource,
                                                  UserTransactionFactory txFactory,
                                                  Name name)
        throws NamingException, SQLException
    {
        // The class-definition hook throws until it is overridden.
        throw new OperationNotSupportedException("getSchemaClassDefinition");
    }
}
