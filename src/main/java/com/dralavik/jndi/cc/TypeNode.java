/*
 * Performs the database writes for cost center types of one organization, the first level below
 * the root of the CCDirContext tree. Each instance holds one Connection, the shared CCSQLStrings
 * and the organization. Each call prepares one SQL statement looked up by key, binds the
 * organization and the type taken from component 0 of the Name, executes it and closes it.
 * CCDirContext builds a new instance per operation for one-component names. Nothing here commits
 * or closes the connection, so the caller owns it and its transaction.
 */
package com.dralavik.jndi.cc;

import com.dralavik.sql.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

//--------------------------------------------------------------------------
/**
 * <p>Represents the Cost Center nodes in the JNDI tree</p>
 *
 */
////--------------------------------------------------------------------------
public class TypeNode {
    //--------------------------------------------------------------------------
    // The SQLStrings
    //--------------------------------------------------------------------------
    private CCSQLStrings sqlStrings;
    //--------------------------------------------------------------------------
    // The organization
    //--------------------------------------------------------------------------
    private String organization = null;
    //--------------------------------------------------------------------------
    // The connection
    //--------------------------------------------------------------------------
    private Connection con = null;
    //--------------------------------------------------------------------------
    // Public Functions
    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------
    public TypeNode(Connection con,
                    CCSQLStrings sqlStrings,
                    String organization) {

        // All three arguments are required, so later methods can bind them without further null
        // checks.
        if(con==null) {
            throw new IllegalArgumentException("con is null.");
        }
        if(sqlStrings==null) {
            throw new IllegalArgumentException("sqlString is null.");
        }
        if(organization==null) {
            throw new IllegalArgumentException("organization is null.");
        }

        this.con = con;
        this.sqlStrings = sqlStrings;
        this.organization = organization;
    }
    //--------------------------------------------------------------------------
    // Add a node to the JNDI tree
    //--------------------------------------------------------------------------
    public void add(Name name) throws SQLException,
                                      NamingException {
        String sql = null;
        PreparedStatement stmt = null;

        if (name.size() < 1) {
            throw new IllegalArgumentException();
        }

        // Only component 0 is used, so a longer name adds the type named by its first component.
        String type = (String)name.get(0);

        if(type==null) {
            throw new IllegalArgumentException("type is null.");
        }

        sql = sqlStrings.get("costcentertype.insert");

        // getId returns -1 when no row matches, so adding a type that already exists for this
        // organization raises NameAlreadyBoundException before any insert runs.
        if(getId(name) > -1L) {
            throw new NameAlreadyBoundException(name.toString()+" already exists.");
        }

        try {
            stmt = con.prepareStatement(sql);

            // The insert binds type first and organization second, while delete, rename and update
            // bind organization before type; each order must match the placeholders in its
            // configured SQL.
            stmt.setString(1, type);
            stmt.setString(2, organization);

            stmt.execute();
        }catch(Exception e) {
            throw new SQLException(e.getMessage());
        }finally {
            DBUtil.closeStmt(stmt);
        }
    }
    //--------------------------------------------------------------------------
    // Remove the node from the JNDI tree
    //--------------------------------------------------------------------------
    public void remove(Name name) throws SQLException {
        String sql = null;
        PreparedStatement stmt = null;

        if (name.size() < 1) {
            throw new IllegalArgumentException();
        }

        String type = (String)name.get(0);

        if(type==null) {
            throw new IllegalArgumentException("type is null.");
        }

        // Deletes only the type row; CCDirContext.destroySubcontext calls ValueNode.removeAll for
        // the same name first, so the values of the type go before the type itself.
        sql = sqlStrings.get("costcentertype.delete");

        try {
            stmt = con.prepareStatement(sql);

            stmt.setString(1, organization);
            stmt.setString(2, type);

            stmt.execute();
        }finally {
            DBUtil.closeStmt(stmt);
        }
    }
    //--------------------------------------------------------------------------
    // Rename the cost center type
    //--------------------------------------------------------------------------
    public void rename(Name oldName, Name newName) throws SQLException {
        // Only the sizes are compared. Component 0 of each name is used as the old and new type:
        // renaming "ExpenseCode" to "Expense" binds Expense, then the organization, then
        // ExpenseCode.
        if(oldName.size()!=newName.size()) {
            throw new IllegalArgumentException("names are not the equal");
        }

        String type = (String)oldName.get(0);
        String newType = (String)newName.get(0);

        String sql = sqlStrings.get("costcentertype.rename");
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(sql);

            stmt.setString(1, newType);
            stmt.setString(2, organization);
            stmt.setString(3, type);

            stmt.execute();
        }finally {
            DBUtil.closeStmt(stmt);
        }
    }
    //--------------------------------------------------------------------------
    // clear the cost center type description
    //--------------------------------------------------------------------------
    public void deleteAttributes(Name name)
                     throws SQLException,
                            NamingException {
        // Clearing writes an empty string as the description through updateAttributes, so the
        // column holds "" rather than SQL NULL.
        updateAttributes(name,
                         new BasicAttributes("description",
                                             ""));
    }
    //--------------------------------------------------------------------------
    // update the node attributes in the JNDI tree
    //--------------------------------------------------------------------------
    public void updateAttributes(Name name,
                                 Attributes attrs) throws SQLException,
                                                          NamingException {
        String sql = null;
        PreparedStatement stmt = null;

        // Unlike add and remove, exactly one component is accepted here.
        if (name.size()!=1) {
            throw new IllegalArgumentException("Name is not valid");
        }

        String type = (String)name.get(0);

        if(type==null) {
            throw new IllegalArgumentException("type is null.");
        }

        // Get description
        Attribute descrption = attrs.get("description");

        // Attributes other than description are ignored, and without a description attribute the
        // method returns without touching the database.
        if(null==descrption) {
            return;
        }

        // Attribute.get() returns the first value; a null value is written as a VARCHAR NULL, and
        // anything else through toString().
        Object description = descrption.get();

        sql = sqlStrings.get("costcentertype.update");

        try {
            stmt = con.prepareStatement(sql);

            if(null==description) {
                stmt.setNull(1, Types.VARCHAR);
            }else {
                stmt.setString(1, description.toString());
            }

            stmt.setString(2, organization);
            stmt.setString(3, type);

            stmt.execute();
        }finally {
            DBUtil.closeStmt(stmt);
        }
    }
    //--------------------------------------------------------------------------
    // Gets the id of the specified type
    //--------------------------------------------------------------------------
    private long getId(Name name) throws SQLException {

        if (name.size() < 1) {
            throw new IllegalArgumentException();
        }

        String type = (String)name.get(0);

        if(type==null) {
            throw new IllegalArgumentException("type is null.");
        }


        String sql = sqlStrings.get("costcentertype.search.type_id");
        PreparedStatement stmt = null;
        ResultSet rs = null ;

        try {
            stmt = con.prepareStatement(sql);

            stmt.setString(1, organization);
            stmt.setString(2, type);

            rs = stmt.executeQuery();

            // Only the first matching row's id is read; -1 signals that the type does not exist
            // for this organization, which add relies on.
            if(rs.next()) {
                return rs.getLong("id");
            }
        }finally {
            // Both closes sit in finally, so the early return inside try still releases the result
            // set and then the statement.
            DBUtil.closeResultSet(rs);
            DBUtil.closeStmt(stmt);
        }

        return -1L;
    }
    //--------------------------------------------------------------------------
}
