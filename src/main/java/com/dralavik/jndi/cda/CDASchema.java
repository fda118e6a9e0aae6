/*
 * Exposes the attribute definitions of a database-backed directory as a flat JNDI schema context.
 * A static collection of AttributeDefinition objects is loaded once from the "schema.load" query
 * and shared by every instance. It answers list, lookup, getAttributes and the name and id lookups
 * used by the owning context. bind, unbind and rename run SQL obtained by key from the owning
 * CDADirContext, then update that shared collection while holding the lock on the class object.
 * Every SQL path gets a connection from that context, closes statement and connection in finally
 * blocks, and wraps SQLException in a NamingException with the root cause set.
 */
package com.dralavik.jndi.cda;

import com.dralavik.jndi.AbstractDirContext;
import com.dralavik.jndi.AbstractNamingEnumeration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.SchemaViolationException;

/**
 * A <tt>DirContext</tt> for the schema part of the directory.
 */
class CDASchema
    extends AbstractDirContext
    implements CDAConstants
{
    /**
     * Owning context that supplies the environment, SQL text by key and database connections;
     * copies made by the private constructor share the same one.
     */
    private CDADirContext _ctxt;

    /**************************************************************************
     * NamingEnumeration implementation for list().
     */
    private static class ListEnumeration
        extends AbstractNamingEnumeration
    {
        /**
         * Iterator over the shared cache, whose elements next() casts to AttributeDefinition.
         */
        private Iterator _it;

        ListEnumeration(Iterator it)
            throws NamingException
        {
            _it = it;
        }

        public boolean hasMore()
        {
            return _it.hasNext();
        }

        public Object next()
            throws NamingException
        {
            AttributeDefinition ad = (AttributeDefinition) _it.next();
            // Every schema entry is listed with class name java.lang.String, the type that lookup
            // returns for a one-component name.
            return new NameClassPair(ad.name, String.class.getName ());
        }

        public void close()
        {
            _it = null;
        }
    }

    /**************************************************************************
     * Constructors.
     */
    CDASchema(CDADirContext ctxt)
        throws NamingException
    {
        super(ctxt.getEnvironment());
        _ctxt = ctxt;
        // The cache is static, so only the first instance triggers a load; initCache checks again
        // under the class lock, so constructors racing here still load once.
        if(_cache == null)
            initCache();
    }

    /**
     * Used by lookup of the empty name and by createSubcontext; it skips the cache check because
     * the source instance already ensured the load.
     */
    private CDASchema(CDASchema sctxt)
        throws NamingException
    {
        super(sctxt.getEnvironment());
        _ctxt = sctxt._ctxt;
    }

    /**************************************************************************
     * @see javax.naming.Context#close()
     */
    public void close()
        throws NamingException
    {
        super.close();
    }

    /**************************************************************************
     * @see javax.naming.Context#getNameParser(javax.naming.Name)
     */
    public NameParser getNameParser(Name name)
        throws NamingException
    {
        // Both overloads ignore the name and return the one static flat parser.
        return _parser;
    }

    /**************************************************************************
     * @see javax.naming.Context#getNameParser(java.lang.String)
     */
    public NameParser getNameParser(String name)
        throws NamingException
    {
        return _parser;
    }

    /**************************************************************************
     * @see javax.naming.Context#list(java.lang.String)
     */
    public NamingEnumeration list(Name name)
        throws NamingException
    {
        debug("list", name);
        // The name is ignored, so listing any name enumerates the whole schema.
        return new ListEnumeration(_cache.iterator());
    }

    /**************************************************************************
     * @see javax.naming.Context#lookup(java.lang.String)
     */
    public Object lookup(Name name)
        throws NamingException
    {
        debug("lookup", name);

        // An empty name yields a new schema context over the same owner. A one-component name
        // yields the component string itself without checking the cache, so lookup of "cn" returns
        // "cn" even if cn is undefined. Deeper names are rejected.
        switch(name.size()){
        case 0:
            return new CDASchema(this);

        case 1:
            return (String) name.get(0);

        default:
            throw new InvalidNameException(name.toString());
        }
    }


    /**************************************************************************
     * @see javax.naming.directory.DirContext#getAttributes(java.lang.String)
     */
    public Attributes getAttributes(Name name, String attrIds[])
        throws NamingException
    {
        debug("getAttributes", name);

        // Only the form that asks for all attributes (null ids) is handled; any id array, even an
        // empty one, throws.
        if(attrIds != null)
            throw new OperationNotSupportedException();

        Attributes result = new BasicAttributes();
        switch(name.size()){
        case 0:
            // The schema root describes itself with an empty description and string syntax.
            result.put("description", "");
            result.put("syntax", CDAConstants.SYNTAX_STRING);
            return result;

        case 1:
            // An unknown name throws InvalidAttributeIdentifierException from the cache search.
            AttributeDefinition ad = getAttributeDefinition((String) name.get(0));
            result.put("description", ad.description);
            result.put("syntax", ad.syntax);
            return result;

        default:
            throw new InvalidNameException(name.toString());
        }
    }

    /**************************************************************************
     * @see javax.naming.directory.DirContext#bind(java.lang.String,
     *      java.lang.Object, javax.naming.directory.Attributes)
     */
    public void bind(Name name, Object obj, Attributes attrs)
        throws NamingException
    {
        // The guard avoids building the concatenated message when debugging is off.
        if(debug())
            debug("bind", name + ": " + attrs);

        if(name.size() != 1)
            throw new InvalidNameException(name.toString());

        String attributeName = (String) name.get(0);
        // For example "cn" and "mail-2" pass, while "2mail" and "a_b" are rejected.
        if(!isValidAttributeName(attributeName))
            throw new InvalidNameException(name.toString());

        // Binding objects into the schema is not supported.
        if(obj != null)
            throw new OperationNotSupportedException();

        // Process attributes.
        String description = null;
        // Syntax defaults to string when attrs has no syntax attribute; description stays null
        // when absent.
        String syntax = CDAConstants.SYNTAX_STRING;
        // Only the ids description and syntax are accepted; any other id aborts the bind before
        // SQL runs.
        for(NamingEnumeration en = attrs.getAll(); en.hasMore();){
            Attribute attr = (Attribute) en.next();
            String id = attr.getID();

            // Multi-valued attributes are rejected, so at most one value per id reaches the
            // insert.
            if(attr.size() > 1)
                throw new InvalidAttributeValueException(id);

            if (id.equals("description"))
                description = (String) attr.get(0);
            else if(id.equals("syntax")){
                syntax = (String) attr.get(0);
                // Only the two syntaxes named in CDAConstants may be stored.
                if(!CDAConstants.SYNTAX_STRING.equals(syntax) &&
                   !CDAConstants.SYNTAX_DN.equals(syntax))
                   throw new SchemaViolationException("syntax=" + syntax);
            }
            else
                throw new InvalidAttributeIdentifierException(id);
        }

        // Parameters are bound as name, description, syntax in that order.
        String sql = _ctxt.getSQLString("schema.bind");
        debug("bind", sql);
        Connection c = null;
        PreparedStatement s = null;
        try {
            c = _ctxt.getConnection();
            s = c.prepareStatement(sql);
            s.setString(1, attributeName);
            s.setString(2, description);
            s.setString(3, syntax);
            // Exactly one inserted row is required; any other count becomes a bare NamingException
            // and the cache is left unchanged.
            if(s.executeUpdate() != 1)
                throw new NamingException();

            // Closing and nulling the insert statement before reusing s means the finally block
            // closes only the statement still open.
            s.close();
            s = null;

            // Load the inserted row.
            sql = _ctxt.getSQLString("schema.lookup");
            debug("bind", sql);
            s = c.prepareStatement(sql);
            s.setString(1, attributeName);
            // The row is read back so the cached definition, including its id, is built from what
            // was stored, not from the arguments.
            ResultSet rs = s.executeQuery();
            while (rs.next())
                synchronized(getClass()){
                    // Uses the same class lock as initCache, unbind and rename; if the query
                    // returns no row, the cache gains nothing.
                    _cache.add(new AttributeDefinition(rs));
                }

            rs.close();
        }
        catch(SQLException e){
            NamingException ne = new NamingException();
            ne.setRootCause(e);
            throw ne;
        }
        finally {
            // Close failures are only logged, so they neither replace an exception already thrown
            // nor fail a completed bind.
            if(s != null)
                try {
                    s.close();
                }
                catch(SQLException e){
                    debug("bind", e);
                    // ignore
                }

            if(c != null)
                try {
                    c.close();
                }
                catch(SQLException e){
                    debug("bind", e);
                    // ignore
                }
        }
    }

    /**************************************************************************
     * @see javax.naming.directory.DirContext#createSubcontext(java.lang.String,
     * javax.naming.directory.Attributes)
     */
    public DirContext createSubcontext(Name name, Attributes attrs)
        throws NamingException
    {
        // Binds with a null object so only attrs matter, then returns a context for the schema
        // root, not for the new attribute.
        bind(name, null, attrs);
        return new CDASchema(this);
    }

    /**************************************************************************
     * @see javax.naming.Context#unbind(java.lang.String)
     */
    public void unbind(Name name)
        throws NamingException
    {
        debug("unbind", name);

        if(name.size() != 1)
            throw new InvalidNameException(name.toString());

        String attributeName = (String) name.get(0);
        // isAttributeInUse first throws InvalidAttributeIdentifierException for a name not in the
        // cache, so unknown names fail before any delete.
        if(isAttributeInUse(attributeName))
            throw new OperationNotSupportedException(attributeName + " in use");

        String sql = _ctxt.getSQLString("schema.unbind");
        debug("unbind", sql);
        Connection c = null;
        PreparedStatement s = null;
        try {
            c = _ctxt.getConnection();
            s = c.prepareStatement(sql);
            s.setString(1, attributeName);
            // Exactly one deleted row is required; otherwise the cache is left as is.
            if(s.executeUpdate() != 1)
                throw new NamingException();

            s.close();
            s = null;

            // Remove from cache.
            synchronized(getClass()){
                // Only the first entry with a matching name is removed.
                for (Iterator it = _cache.iterator(); it.hasNext();)
                    if(((AttributeDefinition) it.next()).name.equals(attributeName)){
                        it.remove();
                        break;
                    }
            }
        }
        catch(SQLException e){
            NamingException ne = new NamingException();
            ne.setRootCause(e);
            throw ne;
        }
        finally {
            if(s != null)
                try {
                    s.close();
                }
                catch(SQLException e){
                    debug("unbind", e);
                    // ignored
                }

            if(c != null)
                try {
                    c.close();
                }
                catch(SQLException e){
                    debug("unbind", e);
                    // ignore
                }
        }
    }

    /**************************************************************************
     * @see javax.naming.Context#rename(java.lang.String, java.lang.String)
     */
    public void rename(Name oldName, Name newName)
        throws NamingException
    {
        if(debug())
            debug("rename", oldName + " -> " + newName);

        if(oldName.size() != 1)
            throw new InvalidNameException(oldName.toString());

        String oldAttributeName = (String) oldName.get(0);
        // The in-use check, which also rejects names missing from the cache, runs before the new
        // name is examined.
        if(isAttributeInUse(oldAttributeName))
            throw new OperationNotSupportedException(oldAttributeName + " in use");

        if(newName.size() != 1)
            throw new InvalidNameException(newName.toString());

        String newAttributeName = (String) newName.get(0);
        String sql = _ctxt.getSQLString("schema.rename");
        debug("rename", sql);


        Connection c = null;
        PreparedStatement s = null;
        try {
            c = _ctxt.getConnection();
            s = c.prepareStatement(sql);
            // Parameter order is new name first, old name second.
            s.setString(1, newAttributeName);
            s.setString(2, oldAttributeName);
            // Zero or several updated rows are both reported as NameNotFoundException for the old
            // name.
            if(s.executeUpdate() != 1)
                throw new NameNotFoundException(oldName.toString());

            // Update cache.
            synchronized(getClass()){
                for(Iterator it = _cache.iterator(); it.hasNext();){
                    AttributeDefinition ad = (AttributeDefinition) it.next();
                    if(ad.name.equals(oldAttributeName)){
                        // The shared AttributeDefinition is changed in place and keeps its id, so
                        // any holder of that object sees the new name.
                        ad.name = newAttributeName;
                        break;
                    }
                }
            }
        }
        catch(SQLException e){
            NamingException ne = new NamingException();
            ne.setRootCause(e);
            throw ne;
        }
        finally {
            if(s != null)
                try {
                    s.close();
                }
                catch(SQLException e){
                    debug("rename", e);
                    // ignore
                }

            if(c != null)
                try {
                    c.close();
                }
                catch(SQLException e){
                    debug("rename", e);
                    // ignore
                }
        }
    }


    /**************************************************************************
     * Flat parser for schema names.
     */
    private static NameParser _parser = new SchemaNameParser();
    /**
     * Flat syntax treats the whole string as one component, and trimblanks makes comparisons
     * ignore leading and trailing blanks.
     */
    private static class SchemaNameParser
        implements NameParser
    {
        private Properties _props = new Properties();

        public SchemaNameParser()
        {
            _props.put("jndi.syntax.direction", "flat");
            _props.put("jndi.syntax.trimblanks", "true");
        }

        public Name parse(String name)
            throws NamingException
        {
            return new CompoundName(name, _props);
        }
    }

    /**************************************************************************
     * A valid name starts with a letter, followed by letters, digits or '-'.
     */
    private boolean isValidAttributeName(String name)
    {
        // Rejecting the empty string first guarantees chars[0] exists.
        if(name.length() == 0)
            return false;

        char chars[] = name.toCharArray();
        // Character.isLetter and isLetterOrDigit accept any Unicode letter or digit, not just
        // ASCII.
        if(!Character.isLetter(chars[0]))
            return false;

        for (int i = 1; i < chars.length; i ++)
            if(!Character.isLetterOrDigit(chars[i]) && chars[i] != '-')
                return false;

        return true;
    }

    /**************************************************************************
     * Checks whether any entry still refers to the attribute.
     */
    boolean isAttributeInUse(String name)
        throws NamingException
    {
        debug("isAttributeInUse", name);
        String sql = _ctxt.getSQLString("schema.inuse");
        debug("isAttributeInUse", sql);
        // Resolving the definition first makes unknown names fail before a connection is opened,
        // and supplies the id for the third parameter.
        AttributeDefinition ad = getAttributeDefinition(name);
        Connection c = null;
        PreparedStatement s = null;
        try {
            c = _ctxt.getConnection();
            s = c.prepareStatement(sql);
            // For attribute cn the patterns are "cn=%" and "%,cn=%", matching a string that starts
            // with cn= or contains ,cn= after a comma.
            s.setString(1, ad.name + "=%");
            s.setString(2, "%," + ad.name + "=%");
            s.setLong(3, ad.id);
            ResultSet rs = s.executeQuery();
            // The attribute counts as in use if the query returns at least one row; the result set
            // is released when the statement is closed in finally.
            return rs.next();
        }
        catch(SQLException e){
            NamingException ne = new NamingException();
            ne.setRootCause(e);
            throw ne;
        }
        finally {
            if(s != null)
                try {
                    s.close();
                }
                catch(SQLException ex){
                    debug("isAttributeInUse", "[IGNORED] " + ex);
                    // ignore
                }

            if(c != null)
                try {
                    c.close();
                }
                catch(SQLException ex){
                    debug("isAttributeInUse", "[IGNORED] " + ex);
                    // ignore
                }
        }
    }

    //
    // Caching implementation.
    //
    private static Collection _cache;

    /**
     * Names come back in cache order, in an array sized from the cache at the time of the call.
     */
    String[] getAllAttributesName()
        throws NamingException
    {
        String names[] = new String[_cache.size()];
        int i = 0;
        for(Iterator it = _cache.iterator(); it.hasNext(); i++)
            names[i] = ((AttributeDefinition) it.next()).name;

        return names;
    }

    /**************************************************************************
     * Returns the ids of the given attributes, or of all attributes if
     * names is null.
     */
    long[] getAttributesId(String names[])
        throws NamingException
    {
        debug("getAttributesId", "");
        // With null, every cached id is returned in cache order. Otherwise the ids follow the
        // order of names, and the first unknown name throws.
        if(names == null){
            long ids[] = new long[_cache.size()];
            int i = 0;
            for(Iterator it = _cache.iterator(); it.hasNext(); i++)
                ids[i] = ((AttributeDefinition) it.next()).id;

            return ids;
        }
        else {
            long ids[] = new long[names.length];
            for(int i = 0; i < names.length; i++)
                ids[i] = getAttributeDefinition(names[i]).id;

            return ids;
        }
    }

    /**************************************************************************
     * Loads all attribute definitions once; invalid rows are skipped.
     */
    private void initCache()
        throws NamingException
    {
        synchronized(getClass()){
            // A second check inside the lock stops a thread that waited on the lock from loading
            // again.
            if(_cache != null)
                return;

            // Rows go into a local collection that is published only after all of them are read,
            // so a failed load leaves _cache null and the next constructor retries.
            Collection cache = new ArrayList();
            String sql = _ctxt.getSQLString("schema.load");
            debug("initCache", sql);

            Connection c = null;
            PreparedStatement s = null;
            try {
                c = _ctxt.getConnection();
                s = c.prepareStatement(sql);
                ResultSet rs = s.executeQuery();
                while (rs.next())
                    try {
                        cache.add(new AttributeDefinition(rs));
                    }
                    catch(SchemaViolationException e){
                        debug("initCache", "[WARNING] " + e);
                    }

                rs.close();
                _cache = cache;
            }
            catch(SQLException e){
                NamingException ne = new NamingException();
                ne.setRootCause(e);
                throw ne;
            }
            finally {
                if(s != null)
                    try {
                        s.close();
                    }
                    catch(SQLException e){
                        debug("initCache", "[IGNORED] " + e);
                        // ignore
                    }

                if(c != null)
                    try {
                        c.close();
                    }
                    catch(SQLException e){
                        debug("initCache", "[IGNORED] " + e);
                        // ignore
                    }
            }
        }
    }

    /**
     * A linear, case-sensitive scan of the cache; the first match wins.
     */
    AttributeDefinition getAttributeDefinition(String name)
        throws NamingException
    {
        for(Iterator it = _cache.iterator(); it.hasNext();){
            AttributeDefinition ad = (AttributeDefinition) it.next();
            if(ad.name.equals(name))
                return ad;
        }

        throw new InvalidAttributeIdentifierException(name);
    }

    AttributeDefinition getAttributeDefinition(Attribute attr)
        throws NamingException
    {
        // Resolves by the attribute's id string, with the same exception for unknown names.
        return getAttributeDefinition(attr.getID());
    }

    AttributeDefinition getAttributeDefinition(long attribute_id)
        throws NamingException
    {
        for(Iterator it = _cache.iterator(); it.hasNext();){
            AttributeDefinition ad = (AttributeDefinition) it.next();
            if(ad.id == attribute_id)
                return ad;
        }

        throw new InvalidAttributeIdentifierException(Long.toString(attribute_id));
    }

    AttributeDefinition getAttributeDefinition(ResultSet rs)
        throws SQLException, NamingException
    {
        // The result set must be positioned on a row; its attribute_id column is resolved against
        // the cache, and ids not in the cache throw.
        long attribute_id = rs.getLong("attribute_id");
        return getAttributeDefinition(attribute_id);
    }
}
