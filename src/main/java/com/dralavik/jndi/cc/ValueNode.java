/*
 * Performs the database writes for cost center values, the second level of the CCDirContext tree,
 * where a Name holds the type at component 0 and the value key at component 1. Like TypeNode, each
 * instance holds one caller-owned Connection, the shared CCSQLStrings and the organization. Each
 * method prepares a single keyed SQL statement, binds organization, type and key, executes it and
 * closes it. CCDirContext creates an instance per call for two-component names. It also uses
 * removeAll with a one-component name to clear every value of a type before the type itself is
 * deleted.
 */
package com.dralavik.jndi.cc;

import com.dralavik.sql.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

//--------------------------------------------------------------------------
/**
 * <p>Represents a node (Cost Center Value) in the JNDI tree</p>
 */
public class ValueNode {
    //--------------------------------------------------------------------------
    // The organization
    //--------------------------------------------------------------------------
    private String organization = null;
    //--------------------------------------------------------------------------
    // The CC SQL strings
    //--------------------------------------------------------------------------
    private CCSQLStrings sqlStrings;
    //--------------------------------------------------------------------------
    // The connection
    //--------------------------------------------------------------------------
    private Connection con = null;
    //--------------------------------------------------------------------------
    // Public Functions
    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------
    public ValueNode(Connection con,
                     CCSQLStrings sqlStrings,
                     String organization) {

        // All three are required up front so each method can bind them directly.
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

        // Exactly two components are required, type then key, for example ExpenseCode/4100.
        if (name.size() != 2) {
            throw new IllegalArgumentException("name is incorrect");
        }

        String type = (String)name.get(0);
        String key = (String)name.get(1);

        // getId returns -1 when no row matches organization, type and key, so an existing value
        // raises NameAlreadyBoundException before the insert runs.
        if(getId(name) > -1L) {
            throw new NameAlreadyBoundException(name.toString()+" already exists");
        }

        sql = sqlStrings.get("costcentervalues.insert");

        try {
            stmt = con.prepareStatement(sql);

            // The insert binds key, organization, type in that order, whereas update, rename and
            // delete bind organization before type and key; each order must match its configured
            // SQL.
            stmt.setString(1, key);
            stmt.setString(2, organization);
            stmt.setString(3, type);

            stmt.execute();
        }finally {
            DBUtil.closeStmt(stmt);
        }
    }
    //--------------------------------------------------------------------------
    // clear the cost center value description
    //--------------------------------------------------------------------------
    public void deleteAttributes(Name name)
                     throws SQLException,
                            NamingException {
        // Clearing stores an empty string as the description, not SQL NULL.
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

        if (name.size() != 2) {
            throw new IllegalArgumentException("name is incorrect");
        }

        // attrs is checked with IllegalArgumentException, while a null type or key is reported as
        // InvalidNameException.
        if(attrs==null) {
            throw new IllegalArgumentException("attrs is null.");
        }

        String type = (String)name.get(0);

        if(type==null) {
            throw new InvalidNameException("type is null.");
        }

        String key = (String)name.get(1);

        if(key==null) {
            throw new InvalidNameException("value is null.");
        }

        // Get description
        Attribute descrption = attrs.get("description");

        // Without a description attribute nothing is written; any other attributes are ignored.
        if(null==descrption) {
            return;
        }

        Object description = descrption.get();

        sql = sqlStrings.get("costcentervalues.update");

        try {
            stmt = con.prepareStatement(sql);

            if(null==description) {
                // A null first value of the attribute is bound as SQL NULL using Types.NULL;
                // otherwise its toString() is written.
                stmt.setNull(1, Types.NULL);
            }else {
                stmt.setString(1, description.toString());
            }

            stmt.setString(2, organization);
            stmt.setString(3, type);
            stmt.setString(4, key);

            stmt.execute();
        }finally {
            DBUtil.closeStmt(stmt);
        }
    }
    //--------------------------------------------------------------------------
    // Rename the cost center value
    //--------------------------------------------------------------------------
    public void rename(Name oldName, Name newName) throws SQLException {

        // Check for valid names...
        if(oldName.size()!=newName.size()) {
            throw new IllegalArgumentException("names are not the equal");
        }
        // The loop runs once, for i = 0, so only the types are compared. Both must be non-null and
        // equal, which means rename can change only the key: ExpenseCode/4100 to ExpenseCode/4200
        // passes, while a different type throws IllegalArgumentException.
        for(int i=0;i!=1;++i) {
            String oValue = (String)oldName.get(i);
            if(oValue==null) {
                throw new IllegalArgumentException();
            }

            String nValue = (String)newName.get(i);
            if(nValue==null) {
                throw new IllegalArgumentException();
            }

            if(!oValue.equals(nValue)) {
                throw new IllegalArgumentException();
            }
        }

        // The old value must exist; when getId finds no row, this is reported as a SQLException
        // rather than a naming exception.
        if(getId(oldName)==-1) {
            throw new SQLException("cost center value does not exist.");
        }

        String sql = sqlStrings.get("costcentervalues.rename");
        PreparedStatement stmt = null;

        try {
            // Index 1 is read without a size check here; CCDirContext calls rename only with
            // two-component names.
            String type = (String)oldName.get(0);
            String oldKey = (String)oldName.get(1);
            String newKey = (String)newName.get(1);

            stmt = con.prepareStatement(sql);

            stmt.setString(1, newKey);
            stmt.setString(2, organization);
            stmt.setString(3, type);
            stmt.setString(4, oldKey);

            stmt.execute();
        }finally {
            DBUtil.closeStmt(stmt);
        }
    }

    //--------------------------------------------------------------------------
    // Gets the id of the specified type and key
    //--------------------------------------------------------------------------
    private long getId(Name name) throws SQLException {
        // getId checks no size itself; add calls it after requiring two components, and rename
        // after its own checks.
        String sql = sqlStrings.get("search.org.type.value");
        PreparedStatement stmt = null;
        ResultSet rs = null ;

        String type = (String)name.get(0);
        String key = (String)name.get(1);

        try {
            stmt = con.prepareStatement(sql);

            stmt.setString(1, organization);
            stmt.setString(2, type);
            stmt.setString(3, key);

            rs = stmt.executeQuery();

            // Only the first matching row's id is read; -1 means there is no value with this
            // organization, type and key.
            if(rs.next()) {
                return rs.getLong("id");
            }
        }finally {
            DBUtil.closeResultSet(rs);
            DBUtil.closeStmt(stmt);
        }

        return -1L;
    }
    //--------------------------------------------------------------------------
    // Remove the node from the JNDI tree
    //--------------------------------------------------------------------------
    public void remove(Name name) throws SQLException {
        String sql = null;
        PreparedStatement stmt = null;

        if (name.size() != 2) {
            throw new IllegalArgumentException("name is incorrect");
        }

        String type = (String)name.get(0);

        if(type==null) {
            throw new IllegalArgumentException("type is null.");
        }

        String key = (String)name.get(1);

        if(key==null) {
            throw new IllegalArgumentException("value is null.");
        }

        // Deletes one value row matched by organization, type and key; the result of execute is
        // not read, so a name with no matching row passes silently.
        sql = sqlStrings.get("costcentervalues.delete");

        try {
            stmt = con.prepareStatement(sql);

            stmt.setString(1, organization);
            stmt.setString(2, type);
            stmt.setString(3, key);

            stmt.execute();
        }finally {
            DBUtil.closeStmt(stmt);
        }
    }
    //--------------------------------------------------------------------------
    // Remove the node from the JNDI tree; remove all values for a given name
    //--------------------------------------------------------------------------
    public void removeAll(Name name) throws SQLException {
        String sql = null;
        PreparedStatement stmt = null;

        // Takes only the type name and deletes every value under it in one statement;
        // destroySubcontext calls this before TypeNode.remove.
        if (name.size() != 1) {
            throw new IllegalArgumentException("name is incorrect");
        }

        String type = (String)name.get(0);

        if(type==null) {
            throw new IllegalArgumentException("type is null.");
        }

        sql = sqlStrings.get("costcentervalues.delete.bytype");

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
}
