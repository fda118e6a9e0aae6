/*
 * Builds a parameterized SQL search over user records from a set of JNDI attributes and an
 * optional base name, then returns it as a prepared statement with every value bound. getStatement
 * takes the "users.search" template from UAISQLStrings. addAttributesToSQL appends a where clause
 * and fills the shared values vector in placeholder order. populate then binds those values by
 * position. Each attribute ID must match a lower-case name in UAI_FIELDS, or the build stops with
 * InvalidAttributeIdentifierException. Wildcard matching applies only to subtree searches.
 */
package com.dralavik.jndi.uai;

import com.dralavik.jndi.SQLStrings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.SearchControls;

public
class UAISearchSQLBuilder
{
	/**
	 * Only stores its arguments; controls must be non-null, because the clause builder reads the
	 * search scope before it checks anything else.
	 */
	public UAISearchSQLBuilder ( Attributes attrs, UAISQLStrings sqlstrings, String name, Connection conn, SearchControls controls )
	{
		attributes = attrs;
		sqlStrings = sqlstrings;
		this.name = name;
		this.conn = conn;
		searchControls = controls;
	}

	public PreparedStatement getStatement()
			throws NamingException , SQLException
	{
	    // The clauses are appended directly to this template text, with no separator other than
	    // the leading spaces each clause adds.
	    String sql = sqlStrings.get("users.search");

	    // the base name constrains a subtree search even without matching attributes
	    sql = addAttributesToSQL(sql, attributes != null ? attributes : new BasicAttributes(), name);
        // populate must run after addAttributesToSQL, because it binds the values vector that the
        // builder has just filled.
        return populate(sql);
	}
	
    private String addAttributesToSQL(String sql, Attributes attributes, String name) throws NamingException {
        String attr_name;
        String attr_value;
        // Reset on every build so a second getStatement call does not bind values left over from
        // the first.
        values = new Vector(0);
        int attr_size = attributes.size();
        NamingEnumeration enumvals;
        NamingEnumeration enumattrs;
        boolean opened_paren = false;
        enumattrs = attributes.getAll();
        
		//Either one of attributes or name is specified or both
		if ((attr_size > 0) || (searchControls.getSearchScope()==SearchControls.SUBTREE_SCOPE && name!=null && !name.equals("")))
			sql = sql + " where ";
		// A user_id equality is added only for a subtree search with a non-empty name; its
		// trailing "and " is written only when attribute clauses will follow.
		if((searchControls.getSearchScope()==SearchControls.SUBTREE_SCOPE && name!=null && !name.equals("")))
		{
			sql = sql + " user_id = ? ";
			values.add(name);
			if (attr_size > 0)
				sql = sql + "and ";
		}
		
        // Example: name "u1" with assigned_ctx=[a,b] and registered_ctx=[x] gives " where  user_id
        // = ? and (assigned_ctx = ?  or assigned_ctx = ? ) and registered_ctx = ? " with values
        // [u1,a,b,x].
        for(int attridx=0 ; enumattrs.hasMore() ; attridx++){
            Attribute attr = (Attribute) enumattrs.next();
            attr_name = attr.getID(); 
            //Attribute name is checked in lower case
            if (!isValidAttribute(attr_name, true)) {
				//Error, unrecognized attribute
				throw new InvalidAttributeIdentifierException(attr_name);
			}
            
			// An attribute with no values becomes an "is null" test, and the inner loop then adds
			// nothing for it.
			if (attr.size()==0)
			{
				sql = sql + attr_name + " is null ";
			}
            enumvals = attr.getAll();
            // Several values of one attribute are joined with " or " and wrapped in parentheses so
            // the surrounding " and " joins bind correctly.
            for(int validx=0; enumvals.hasMore() ; validx++) {
                // If more than one sub attributes for a particular attribute.     
                if(validx == 0 && attr.size() > 1) {
                    sql = sql + "(";
                    opened_paren = true;
                }
                Object thing = enumvals.next();
				if (thing==null)
				{
					//Search for null
					sql = sql + attr_name + " is null ";
				}else
				{
                attr_value = thing.toString();
                // A lone "*" in a subtree search becomes LIKE '%', which matches any non-null
                // value of the column.
                if (searchControls.getSearchScope()==SearchControls.SUBTREE_SCOPE &&
						attr_value.length()==1 && attr_value.equals("*"))
				{
					//single wildcard entered, search is for this attribute to exist
					sql = sql + attr_name + " like ? ";
                    values.add("%");
				}else
				if (searchControls.getSearchScope()==SearchControls.SUBTREE_SCOPE &&
						SQLStrings.wildcard(attr_value, '*'))
                {
                    // Other values that SQLStrings.wildcard accepts are converted by escapeForLike
                    // before being bound as a LIKE pattern.
                    sql = sql + attr_name + " like ? ";
                    values.add(SQLStrings.escapeForLike(attr_value, '*'));
				}else
				{
                    // Every remaining case is an exact match, including "*" values in non-subtree
                    // searches, which are compared literally.
                    sql = sql + attr_name + " = ? ";
					values.add(attr_value);
				}
				}
                if(validx + 1 < attr.size()) {
                    sql = sql + " or ";
                }else if(opened_paren) {
                    sql = sql + ")";
                    opened_paren = false;
                }
            }
            // The " and " joiner is decided from the attribute count taken before the loop.
            if( attridx+1 < attr_size) {
                sql = sql + " and ";
            }
        }
        return sql;
    }
    
    /**
     * With convert set, the check lower-cases the name and looks it up among the map values, so
     * "USER_ID" passes even though the SQL still uses the name exactly as given.
     */
    private static boolean isValidAttribute(String attr_name, boolean convert) {
        //To check whether the passed attribute correctly exists in UAI_FIELDS collections.
		//Convert parameter specifies whether passed attribute name needs to be 
		// converted to lower case.
        if (convert)
	        return UAI_FIELDS.containsValue(attr_name.toLowerCase());
        else
        	return UAI_FIELDS.containsKey(attr_name);
    }
    
	private PreparedStatement populate(String sql) throws SQLException
    {
		PreparedStatement pstmt = null;
		// Placeholders are bound with 1-based indexes in the order the values were collected;
		// every collected value is a String, which setString needs.
		if (values == null || values.size() == 0)
		{
			pstmt = conn.prepareStatement(sql);
		}else
		{
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++)
			{
				pstmt.setString(i+1, (String)values.get(i));
			}
		}
        return pstmt;
    }
    
    private Vector values = null;
    private UAISQLStrings sqlStrings;
    private Connection conn;
    private SearchControls searchControls;
    private Attributes attributes;
    private String name;
    /**
     * Keys and values are the same lower-case column names; the validity check matches against the
     * values.
     */
    public static Hashtable UAI_FIELDS = new Hashtable();
    static {
        UAI_FIELDS.put("user_id", "user_id".toLowerCase());
        UAI_FIELDS.put("assigned_ctx", "assigned_ctx".toLowerCase());
        UAI_FIELDS.put("registered_ctx", "registered_ctx".toLowerCase());
    }

    private static final char ASTERICKS = '*';
}
