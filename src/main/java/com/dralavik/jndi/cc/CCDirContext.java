package com.dralavik.jndi.cc;

import com.dralavik.jndi.DBContext;
import com.dralavik.jndi.DBDirContext;
import com.dralavik.jndi.DBNameParser;
import com.dralavik.jndi.NamingEnumeration2;
import com.dralavik.jndi.ResultSetEnumeration;
import com.dralavik.jndi.UserTransactionFactory;
import com.dralavik.sql.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.sql.DataSource;

/**
 * <p>Represents a JNDI tree view onto Cost Centers</p>
 * <p> level 0:  lists all cost centers available (ie organizations).</p>
 * <p> level 1:  list all cost centers types available within a cost center (e.g. ExpenseCode)</p>
 * <p> level 2:  list all values for a particular cost center type.</p>
 */
public class CCDirContext extends DBDirContext {

    /**
     * <p>The CCDirContext constructor <b></b></p>
     */
    public CCDirContext(Hashtable env, DataSource ds,
                        UserTransactionFactory utFactory,
                        DBNameParser nameParser) throws NamingException {
        super(env, ds, utFactory, nameParser);

        sqlStrings = CCSQLStrings.newInstance(env, ds);
        envAdapter = new EnvironmentAdapter(env);
        organization = envAdapter.getOrganization();

        if (organization == null) {
            throw new ConfigurationException("Organization env. variable is not defined.");
        }
    }

    /**
     * <p>The protected constructor which takes a Context object as a
     * parameter.</p>
     */
    protected CCDirContext(CCDirContext context) throws NamingException {
        super(context);

        envAdapter = context.envAdapter;
        sqlStrings = context.sqlStrings;
        organization = context.organization;
    }

    /**
     * <p>The protected constructor which takes a DBContext object as a
     * parameter, and a name object.</p>
     */
    protected CCDirContext(DBContext context, String name)
            throws NamingException {
        super(context, name);

        envAdapter = new EnvironmentAdapter(environment);
        sqlStrings = ((CCDirContext) context).sqlStrings;
        organization = ((CCDirContext) context).organization;
    }

    /**
     * <p>Return the schema DirContext object</p>
     */
    protected DirContext getSchema(Connection con,Name nm) throws NamingException, SQLException {
        return this;
    }

    /**
     * <p>The protected constructor which takes a CCDirContext object, Name object as parameters.</p>
     * <p>Other clients of this class should still use the newInstance method</p>
     */
    protected CCDirContext(CCDirContext context, Name name)
            throws NamingException {
        super(context, name);

        envAdapter = context.envAdapter;
        sqlStrings = context.sqlStrings;
        organization = context.organization;
    }

    /**
     * <p>Returns a DBContext object.</p>
     *
     * @exception NamingException Is thrown when there is a naming
     * exception.
     */
    protected Context newInstance() throws NamingException {
        return new CCDirContext(this);
    }

    /**
     * <p>Bind an object to this context</p>
     *
     * @param name The name of the binding
     * @param obj The object to be bound
     *
     * @exception NamingException Is thrown when there is a naming
     * exception.
     */
    protected void bind(Connection con,Name name, Object obj)
            throws NamingException, SQLException {
        createSubcontext(con,name);
    }

    /**
     * <p>Unbind the object associated with this name</p>
     *
     * @param name The name of the binding to unbind
     *
     * @exception NamingException Is thrown when there is a naming
     * exception.
     */
    protected void unbind(Connection con, Name name) throws NamingException, SQLException {
        destroySubcontext(con, name);
    }

    /**
     * <p>Rename a binding from oldName to newName</p>
     * <p>Only ValueNode.rename or TypeNode.rename is currently supported.</p>
     *
     * @param oldName The old name of the binding
     * @param newName The new name of the binding
     *
     * @exception NamingException Is thrown when there is a naming
     * exception.
     */
    protected void rename(Connection con, Name oldName, Name newName)
            throws NamingException, SQLException {

        if (oldName.size() == 1) {
            TypeNode tn = new TypeNode(con, sqlStrings, organization);
            tn.rename(oldName, newName);
        } else if (oldName.size() == 2) {
            ValueNode vn = new ValueNode(con, sqlStrings, organization);
            vn.rename(oldName, newName);
        }
    }

    /**
     * <p>Create a subcontext with this name</p>
     *
     * @param     name The name of the context to create
     *
     * @exception    NamingException Is thrown when there is a naming
     * exception.
     */
    protected Context createSubcontext(Connection con, Name name)
            throws NamingException, SQLException {
        if (name.size() == 0) {
            throw new InvalidNameException();
        }
        if (name.size() == 1) {
            TypeNode tn = new TypeNode(con, sqlStrings, organization);
            tn.add(name);
        } else if (name.size() == 2) {
            ValueNode vn = new ValueNode(con, sqlStrings, organization);
            vn.add(name);
        }
        return new CCDirContext(this, name);
    }

    /**
     * <p>Return the composition of  name and this (the schema root context)</p>
     */
    protected Name compound(Name name) throws NamingException {
        return name;
    }

    /**
     * <p>Destroy the subcontext with this name</p>
     *
     * @param     name The name of the context to destroy
     *
     * @exception    NamingException Is thrown when there is a naming
     * exception.
     */
    protected void destroySubcontext(Connection con, Name name)
            throws NamingException, SQLException {

        if (name.size() < 1) {
            throw new InvalidNameException("name must have organization and cc type");
        }

        if (name.size() == 1) {
            TypeNode tn = new TypeNode(con, sqlStrings, organization);
            ValueNode vn = new ValueNode(con, sqlStrings, organization);
            vn.removeAll(name);
            tn.remove(name);
        } else if (name.size() == 2) {
            ValueNode vn = new ValueNode(con, sqlStrings, organization);
            vn.remove(name);
        }
        return;
    }

    /**
     * <p>Modifies a set of attributes for the object associated with this
     * directory context.</p>
     *
     * @param	name The name of the object
     * @param	modOp The type of modification, one of ADD_ATTRIBUTE,
     * REPLACE_ATTRIBUTE or REMOVE_ATTRIBUTE.
     * @param	attributes The list of attributes for the modification
     *
     * @exception	NamingException Is thrown when there is a naming
     * exception.
     */
    protected void modifyAttributes(Connection con, Name name,
                                    int modOp,
                                    Attributes attributes)
            throws NamingException, SQLException {

        if (name.size() < 1) {
            throw new NamingException("Name is not valid");
        }
        switch (modOp) {
            case DirContext.REMOVE_ATTRIBUTE:
                if (name.size() == 1) {
                    TypeNode tn = new TypeNode(con, sqlStrings, organization);
                    tn.deleteAttributes(name);
                } else if (name.size() == 2) {
                    ValueNode vn = new ValueNode(con, sqlStrings, organization);
                    vn.deleteAttributes(name);
                }
                break;
            case DirContext.ADD_ATTRIBUTE:
            case DirContext.REPLACE_ATTRIBUTE:
                if (name.size() == 1) {
                    TypeNode tn = new TypeNode(con, sqlStrings, organization);
                    tn.updateAttributes(name, attributes);
                } else if (name.size() == 2) {
                    ValueNode vn = new ValueNode(con, sqlStrings, organization);
                    vn.updateAttributes(name, attributes);
                }
                break;
        }
    }

    /**
     * <p>Resolve the SQL string that fetches the attributes of the
     * organization (the root), a type or a value node.</p>
     */
    private String resolveGetAttributesSQL(Name name) {
        if (name.size() == 0) {
            return sqlStrings.get("organization.getattrs");
        }else if (name.size() == 1) {
            return sqlStrings.get("costcentertype.getattrs");
        }else if (name.size() == 2) {
            return sqlStrings.get("costcentervalues.getattrs");
        }

        return "";
    }

    /**
     * Resolve the SQL string to execute based on the search
     * scope.
     */
    private String resolveSearchSQL(Name name) {
        if (name.size()==0) {
            return sqlStrings.get("search.organization");
        }else if (name.size()>0) {
            return sqlStrings.get("search.org.type");
        }
        return "";
    }

    /**
     * Perform a search
     * If the scope is 0, then it queries for attributes.
     * If the scope is 1, then it queries for subcontexts.
     * If the scope is 2, it is not supported.
     */
    protected NamingEnumeration2 search(Connection con, Name name,
                             Attributes matchAttrs,
                             SearchControls searchControls)
            throws NamingException, SQLException {

        if (SearchControls.SUBTREE_SCOPE == searchControls.getSearchScope()) {
            throw new OperationNotSupportedException("SUBTREE_SCOPE");
        }

        String sql = null;
        PreparedStatement stmt = null;

        try {
            if (SearchControls.OBJECT_SCOPE == searchControls.getSearchScope()) {
                sql = resolveGetAttributesSQL(name);
                debug("search", sql);
                stmt = con.prepareStatement(sql);

                stmt.setString(1, organization);
                if (name.size() > 0) {
                    String type = (String) name.get(0);
                    stmt.setString(2, type);
                }
                if (name.size() > 1) {
                    String key = (String) name.get(1);
                    stmt.setString(3, key);
                }

            } else if (SearchControls.ONELEVEL_SCOPE == searchControls.getSearchScope()) {
                sql = resolveSearchSQL(name);
                debug("search", sql);
                stmt = con.prepareStatement(sql);

                stmt.setString(1, organization);
                if (name.size() > 0) {
                    stmt.setString(2, name.toString());
                }
            }

            NamingEnumeration2 result = new CCSchemaSearchEnumeration(this, SearchControls.OBJECT_SCOPE == searchControls.getSearchScope() && name.size() > 0 ? name.getPrefix(name.size() - 1) : name,
                                                                      environment, con, stmt, searchControls);
            if (SearchControls.OBJECT_SCOPE == searchControls.getSearchScope() && name.size() > 0 && !result.hasMore()) {
                result.close(false);
                throw new NameNotFoundException(name.toString());
            }
            return result;
        } catch (SQLException ex) {
            DBUtil.closeStmt(stmt);
            throw ex;
        } catch (NamingException ex) {
            DBUtil.closeStmt(stmt);
            throw ex;
        } catch (Exception ex) {
            DBUtil.closeStmt(stmt);
            NamingException namingException =
                    new NamingException(ex.getMessage());
            namingException.setRootCause(ex);
            throw namingException;
        }
    }

    /**
     * <p>Perform an LDAP search filter in the specified context.
     * This is currently not supported.</p>
     *
     * @param	query LDAP search query.
     * @param	searchControls Controls the search.
     *
     * @return	A list of bindings.
     *
     * @exception	NamingException Is thrown when there is a naming
     * exception.
     */
    protected NamingEnumeration search(Connection con, Name name,
                                       String query,
                                       SearchControls searchControls)
            throws NamingException, SQLException {
        if (query.length() > 0) {
            throw new OperationNotSupportedException();
        }
        return search(con,name, (Attributes) null, searchControls);
    }

    //--------------------------------------------------------------------
    // Enumeration class for handling schema searches
    // Results depend on the scope of the search which is defined
    // from the Name passed to the search function.
    //--------------------------------------------------------------------

    private static class CCSchemaSearchEnumeration extends ResultSetEnumeration {

        //
        // Constants
        //
        private static final String ID =
                "id";
        private static final String NAME =
                "name";
        private static final String DESCRIPTION =
                "DESCRIPTION";

        // Parent
        private final CCDirContext parent;
        // The name the rows' names are under
        private final Name base;

        /**
         * Wraps the prepared statement of the search.
         */
        CCSchemaSearchEnumeration(CCDirContext parent, Name base, Hashtable env,
                                  Connection con,
                           PreparedStatement stmt, SearchControls searchControls)
                throws NamingException, SQLException {
            super(env, con, stmt, searchControls);

            this.parent = parent;
            this.base = base;
        }

        /**
         * The method is called by the super-class to actually fetch a
         * value from the recordset cursor.
         */

        protected Object fetchNext() throws NamingException, SQLException {
            if (!rs.next()) {
                throw new NoSuchElementException();
            }

            String id = rs.getString(ID);
            String name = rs.getString(NAME);

            String description = rs.getString(DESCRIPTION);

            Attributes attrs = new BasicAttributes();

            if (description != null) {
                attrs.put("description", description);
            }

            attrs.put("id", id);

            CCDirContext ctx = new CCDirContext(parent, ((Name) base.clone()).add(name));
            return (new SearchResult(name, ctx, attrs));
        }
    }

    //--------------------------------------------------------------------
    // Data Members
    //--------------------------------------------------------------------
    private EnvironmentAdapter envAdapter = null;
    private String organization = null;
    private CCSQLStrings sqlStrings;
}
