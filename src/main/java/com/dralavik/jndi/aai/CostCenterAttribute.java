/*
 * Adds and removes cost-center mappings for the account named by an AAIPrimaryKey. SQL templates
 * come from AAISQLStrings, resolved for the key's DDN over the connection given at construction.
 * add inserts one row per costCenter value after mapExists confirms it is not already mapped.
 * delete rewrites each value as a '*' pattern and removes matching rows with either a LIKE or an
 * equality template. Query parameters are bound as account number, then context (only when the
 * key's context is not empty), then value.
 */
package com.dralavik.jndi.aai;

import com.dralavik.jndi.SQLStrings;
import com.dralavik.jndi.cc.CCName;
import com.dralavik.sql.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidAttributeValueException;

public class CostCenterAttribute {

    /**
     * Both arguments are required; null throws IllegalArgumentException at once instead of at
     * first use.
     */
    public CostCenterAttribute(Connection con, AAISQLStrings sqlStrings) {

        if (con == null) throw new IllegalArgumentException("con is null.");
        if (sqlStrings == null) throw new IllegalArgumentException("sqlStrings is null.");
        
        this.con = con;
        this.sqlStrings = sqlStrings;
    }
    
    /**
     * Method add
     *
     * @param key
     * @param accessAttrs
     * 
     * @throws SQLException 
     * @throws NamingException 
     */
    public void add(AAIPrimaryKey key, Attributes accessAttrs)
            throws SQLException, NamingException {
        
        // No attributes, or a costCenter attribute that is missing or empty, returns without
        // touching the database.
        if (accessAttrs.size() == 0)
            return;

        //check for access
        Attribute attr = accessAttrs.get("costCenter");
        if (attr == null || attr.size() == 0)
            return;

        // The account id and the insert template are resolved once and reused for every value.
        long aai_id = key.getId(con);
        
        String mapSql = sqlStrings.get("account.allocate.cc", key.getDDN(), con);
        
        PreparedStatement stmt = null;
        for (int i = 0; i < attr.size(); i++) {
            try {
                Object obj = attr.get(i);
                // A null or already-mapped value throws; values earlier in the loop have already
                // been executed, and this method does no rollback.
                if(obj == null) throw new InvalidAttributeValueException("Cost Center value is null."); 
                if(mapExists(key, obj.toString())) throw new InvalidAttributeValueException("Cost Center is already mapped.");
                
                stmt = con.prepareStatement(mapSql);
                // Insert parameters are the numeric account id, then the cost-center text.
                stmt.setLong(1, aai_id);
                stmt.setString(2, obj.toString());
                stmt.execute();
            } finally {
                DBUtil.closeStmt(stmt);
            }
        }
    }

    /**
     * Method delete
     *
     * @param key
     * @param accessAttrs
     * 
     * @throws SQLException 
     * @throws NamingException 
     */
    public void delete(AAIPrimaryKey key, Attributes accessAttrs)
            throws SQLException, NamingException {

        if (accessAttrs.size() == 0)
            return;

        //check for access
        Attribute attr = accessAttrs.get("costCenter");
        // Unlike add, an empty costCenter attribute is not returned early; the loop simply runs
        // zero times.
        if (attr == null) return;

        PreparedStatement stmt = null;
        for(int i=0; i < attr.size(); i++){
            try{
                // Values are cast to String, so a non-String value throws ClassCastException.
                String ccName = (String)attr.get(i);
                if(ccName  == null)
                    throw new InvalidAttributeValueException("Cost Center value is null.");
                    
                CCName tmpCC = new CCName();
                Name totalCC = tmpCC.parse(ccName);
                // A name that parses into two components keeps only the first, then '*' is
                // appended. A one-component name keeps its component and gains '*', so the pattern
                // covers everything under the first component.
                if(totalCC.size() == 2) totalCC.remove(1);
                totalCC.add("*");
                ccName = totalCC.toString();
                
                // The formatted context is substituted into whichever template is chosen.
                String value = key.formatContextForSQL();            
                
                // When SQLStrings.wildcard reports '*' in the name, the LIKE template is used and
                // the name is passed through escapeForLike; otherwise the exact-match template is
                // used.
                if(SQLStrings.wildcard(ccName, '*')){
                    String unmapSQL = sqlStrings.get("accountmap.unallocate.type.value.like", new String[]{value}, key.getDDN(), con);
                    stmt = con.prepareStatement(unmapSQL);            
                    ccName = SQLStrings.escapeForLike(ccName, '*');
                }else{
                    String unmapSQL = sqlStrings.get("accountmap.unallocate.type.value", new String[]{value}, key.getDDN(), con);
                    stmt = con.prepareStatement(unmapSQL);
                }
                
                //unmap the cc           
                int pindex = 1;
                stmt.setString(pindex++, key.getAccountNumber());

                //set the context if it is something other than vanilla.
                if(!key.hasEmptyContext())
                    stmt.setString(pindex++, key.getAccountContext());  
                    
                stmt.setString(pindex++, ccName);
                stmt.execute();
        }finally {
            DBUtil.closeStmt(stmt);
        }
        }
    }

    /**
     * Returns true if the exists query yields at least one row. The context is formatted with the
     * "accnt" alias, and parameters are bound in the same order as in delete.
     */
    private boolean mapExists(AAIPrimaryKey key, String value) throws SQLException {
        
        String context = key.formatContextForSQL("accnt");
        String exists_sql = sqlStrings.get("accountmap.mapexists.type.value", new String[]{context}, key.getDDN(), con);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try{
            stmt = con.prepareStatement(exists_sql);
            
            int index = 1;
            stmt.setString(index++, key.getAccountNumber());
            if(!key.hasEmptyContext())
                stmt.setString(index++, key.getAccountContext());
            stmt.setString(index++, value);    
            
            rs = stmt.executeQuery();
            result = rs.next();
         }finally{
             DBUtil.closeResultSet(rs);
             DBUtil.closeStmt(stmt);
         }
         
         return result;
    }
    
    
    private Connection con = null;
    private AAISQLStrings sqlStrings = null;
}
