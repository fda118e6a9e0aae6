/*
 * Applies JNDI attribute changes to one user row as SQL updates. Each public operation checks the
 * attribute set and calls getSQL. getSQL turns the set into a comma-separated list of "column = ?"
 * assignments and collects the first value of each attribute into the values vector. The operation
 * then appends that list to the configured users.update text, binds the values and then the user
 * id, and runs the statement. Only the column names held in UAI_FIELDS are accepted.
 */
package com.dralavik.jndi.uai;

import com.dralavik.sql.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.InvalidAttributesException;

public class UAIAttributes {

    public Connection conn;
    public UAISQLStrings sqlStrings;
    public Name name;

    public UAIAttributes(Connection conn, UAISQLStrings sqlStrings, Name name) {
	super();
	this.conn = conn;
	this.sqlStrings = sqlStrings;
	this.name = name;
    }
	
    /**
     * Builds the assignment list in enumeration order and adds one value per attribute to values,
     * so bind positions line up with placeholders. For assigned_ctx and registered_ctx it yields
     * "assigned_ctx = ? , registered_ctx = ?" and two values. With validate set, an attribute
     * whose column already holds a non-null value is rejected.
     */
    private String getSQL(Attributes attrs, boolean validate) throws SQLException, NamingException {
		
	String sql = "";
	int cntAttrs = attrs.size();
	NamingEnumeration all = attrs.getAll();
	int i =0;
		
	while (all.hasMore()) {
	    Attribute attr = (Attribute)all.next();
	    String attrID = attr.getID();
	    if (!isValidAttribute(attrID,true)) {
		throw new InvalidAttributeIdentifierException(attrID);
	    }
	    // An attribute with no values contributes null, so its column is set to null.
	    String uid = attr.size() > 0 ? (String)attr.get() : null;
	    if (validate && alreadyExists(attrID)){
		throw new InvalidAttributeValueException("Value already defined for this attribute "+attrID);
	    }
	    sql = sql + attrID + " = ?";
	    values.add(uid);
	    // The separator goes only between entries: with three attributes, i+1 < 3 is false when i
	    // is 2, the last one.
	    if ((i+1 < cntAttrs))
		sql += " , ";
	    i++;
	}
	return sql;
    }

    /* All attributes only have one value */
    private boolean alreadyExists(String attrID) throws SQLException, NamingException {
	// Reads the current user's row with the users.search text plus a user_id filter and reports
	// whether the named column is non-null.
	ResultSet rs = null;
	PreparedStatement ps = null;
		
	String sql = sqlStrings.get("users.search") + " where user_id = ? ";
	try {
	ps = conn.prepareStatement(sql);
	if (!name.toString().equals("")) {
	    ps.setString(1, name.toString());
	    rs = ps.executeQuery();
	}
	rs.next();
	if ( rs.getString(attrID) != null ){
	    return true;
	}
	return false;
	} finally {
	    DBUtil.closeResultSet(rs);
	    DBUtil.closeStmt(ps);
	}
    }

    public void add(Attributes attrs) throws SQLException, NamingException{
	if (attrs.size() == 0) {
	    throw  new InvalidAttributesException("attributes is empty");
	}

	// Placeholders are bound in order, one per attribute value and then the user id for the where
	// clause; with two attributes the id goes to position 3.
	String sql = sqlStrings.get("users.update");
	sql += " "+ getSQL(attrs,true) +" where user_id = ? ";
	PreparedStatement ps = null;
	try {
	    ps = conn.prepareStatement(sql);
	    int i = 0;
	    for(i=0; i< values.size(); i++){
		ps.setString(i+1, (String)values.get(i));
	    }
	    // After the loop i equals values.size(), so i+1 is the where placeholder.
	    ps.setString(i+1, this.name.toString());
	    ps.execute();
	}finally{
	    DBUtil.closeStmt(ps);
	}
    }
					

    public void delete(Attributes attrs) throws SQLException, NamingException{
	if (attrs.size() == 0) {
	    throw  new InvalidAttributesException("attributes is empty");
	}
        // registered_ctx is required when UAIDirContext creates a user, so it may not be cleared
        // here.
        if (attrs.get(UAIConstants.ORGANIZATION) != null){
            throw new InvalidAttributesException( "Organization attribute cannot be removed");
        }

	String sql = sqlStrings.get("users.update");
	sql += " "+ getSQL(attrs,false) +" where user_id = ? ";
	PreparedStatement ps = null;
	try{
	    ps = conn.prepareStatement(sql);
	    // Binds null to position 1 and the user id to position 2.
	    ps.setNull(1,Types.VARCHAR);
	    ps.setString(2, this.name.toString());
	    ps.execute();
	}finally{
	    DBUtil.closeStmt(ps);
	}
    }

        
    public void replace(Attributes attrs) throws SQLException, NamingException {

	if (attrs.size() == 0) {
	    throw  new InvalidAttributesException("attributes is empty");
	}

	String sql = sqlStrings.get("users.update");
	sql += " "+ getSQL(attrs,false) +" where user_id = ? ";
	PreparedStatement ps = null;
	try {
	    ps = conn.prepareStatement(sql);
	    int i = 0;
	    for(i=0; i< values.size(); i++){
		ps.setString(i+1, (String)values.get(i));
	    }
	    ps.setString(i+1, this.name.toString());
	    ps.execute();
	}finally{
	    DBUtil.closeStmt(ps);
	}
    }

    /**
     * With caseIgnored the id is lowercased and compared with the map's lowercased values, so
     * "Assigned_Ctx" matches; otherwise it must equal a key exactly.
     */
    private static boolean isValidAttribute(String attrID, boolean caseIgnored) {
	if (caseIgnored) {
	    return UAI_FIELDS.containsValue(attrID.toLowerCase());
	}
	else {
	    return UAI_FIELDS.containsKey(attrID);
	}
    }
		
    /**
     * Filled by getSQL and read by the bind loops; UAIDirContext creates a new instance for each
     * modification.
     */
    private Vector values = new Vector(0);
    /**
     * Maps each writable column name to its lowercase form.
     */
    public static Hashtable UAI_FIELDS = new Hashtable();

    static {
	UAI_FIELDS.put(UAIConstants.ASSIGNED_CTX, UAIConstants.ASSIGNED_CTX.toLowerCase());
	UAI_FIELDS.put(UAIConstants.ORGANIZATION, UAIConstants.ORGANIZATION.toLowerCase());
    }
}
