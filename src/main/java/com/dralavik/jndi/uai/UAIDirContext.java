/*
 * Exposes rows of a user table as a JNDI directory, with each user id as a name and registered_ctx
 * and assigned_ctx as its attributes. Bind and createSubcontext insert a row, while unbind and
 * destroySubcontext delete one. Attribute changes go through UAIAttributes after exists confirms
 * the row is there. An object-scope search reads one row through users.getAttrs, other searches
 * use UAISearchSQLBuilder, and both hand the open statement to an enumeration that turns rows into
 * SearchResult objects. All SQL text comes from the UAISQLStrings loaded by the first constructor
 * and shared with every copy.
 */
package com.dralavik.jndi.uai;

import com.dralavik.jndi.AbstractNamingEnumeration2;
import com.dralavik.jndi.DBDirContext;
import com.dralavik.jndi.DBNameParser;
import com.dralavik.jndi.NamingEnumeration2;
import com.dralavik.jndi.ResultSetEnumeration;
import com.dralavik.jndi.UserTransactionFactory;
import com.dralavik.sql.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.sql.DataSource;

public class UAIDirContext extends DBDirContext implements UAIConstants {
    protected UAIDirContext(Hashtable env, DataSource ds, UserTransactionFactory utf, DBNameParser parser) throws NamingException {
	super(env,ds,utf,parser);
	// SQL text is loaded once here; the copying constructors reuse the same instance.
	this.sqlStrings = UAISQLStrings.newInstance(env,ds);
    }

    protected UAIDirContext(UAIDirContext ctx) throws NamingException {
	super(ctx);
	this.sqlStrings = ctx.sqlStrings;
    }

    protected UAIDirContext(UAIDirContext ctx, String name) throws NamingException {
	super(ctx,name);
	this.sqlStrings = ctx.sqlStrings;
    }

    protected UAIDirContext(UAIDirContext ctx, Name name) throws NamingException {
 	super(ctx,name);
	this.sqlStrings = ctx.sqlStrings;
    }

    protected Context newInstance() throws NamingException {
	return new UAIDirContext(this);
    }

    protected void rename(Connection conn, Name name, Name name1) throws NamingException, SQLException {
	throw new OperationNotSupportedException("rename");
    }

    /**
     * Runs users.search.userId with the name as its only parameter and returns true when a row
     * comes back; an empty name yields false without a query.
     */
    protected boolean alreadyExists(Connection conn, Name name) throws SQLException {
	ResultSet rs = null;
	PreparedStatement ps = null;	
	String sql = sqlStrings.get("users.search.userId");
	ps = conn.prepareStatement(sql);
	if (!name.toString().equals("")) {
	    ps.setString(1, name.toString());
	    rs = ps.executeQuery();
	    if ( rs != null && rs.next() ){
		return true;
	    }
	}
	return false;
    }


    /**
     * Inserts the user id and organization through users.insert, then adds any remaining
     * attributes through modifyAttributes so they are stored in the same call.
     */
    protected DirContext createSubcontext(Connection conn, Name name, Attributes attrs) throws NamingException, SQLException{

	if(name.size() == 0) {
	    throw new InvalidNameException();
	}
	String userId = name.toString();
	String sql = sqlStrings.get("users.insert");
	PreparedStatement ps = null;
	String orgId = null;
        // The organization is removed from attrs before the later add, so it never reaches
        // UAIAttributes here. A null attrs, as passed by bind, inserts the row with a null
        // organization.
        Attribute orgIdAttr = attrs == null ? null : attrs.remove(ORGANIZATION);
        if (orgIdAttr != null){
            orgId = (String)(orgIdAttr.get());
        }
        
	// When attrs is given, a missing or empty organization is rejected before the database is
	// touched.
	if ( (attrs != null) && ( orgId == null || orgId.equals("") ) ){
	    throw new IllegalArgumentException("Organization is required");
	}
	try{
	    ps = conn.prepareStatement(sql);
	    ps.setString(1, userId);
	    ps.setString(2, orgId);
	    ps.execute();
	    //                    If memberships are there they should be assigned too, otherwise
            //                    the permissions are lost. 
	    if (attrs != null && attrs.size() > 0){
                modifyAttributes(conn, name, DirContext.ADD_ATTRIBUTE, attrs);
	    }
	}catch(SQLException e){
	    // A failed insert is reported as NameAlreadyBoundException when the user row already
	    // exists; other SQL errors pass through unchanged.
	    if (alreadyExists(conn,name)){
		throw new NameAlreadyBoundException(name.toString());
	    }
	    throw e;
	}catch(Exception e){
	    // Any other exception, including the NamingException types thrown by the attribute update,
	    // is rethrown as an SQLException that carries only the message.
	    throw new SQLException(e.getMessage());
	}
	finally {
	    DBUtil.closeStmt(ps);
        }
	return new UAIDirContext(this);
    }
        
    /**
     * Deletes the row for the user id through users.delete; it does not check that a row existed.
     */
    protected void destroySubcontext(Connection conn, Name name) throws NamingException, SQLException{
	if(name.size() == 0) {
	    throw new InvalidNameException();
	}
	String userId = name.toString();
	String sql = sqlStrings.get("users.delete");
	PreparedStatement ps = null;

	try {
	    ps = conn.prepareStatement(sql);
	    ps.setString(1, userId);
	    ps.execute();
	}
	finally {
	    DBUtil.closeStmt(ps);
	}
    }
 
    /**
     * Rejects an empty name and throws NameNotFoundException for a missing user, then dispatches
     * on modOp. An unrecognized modOp does nothing.
     */
    protected void modifyAttributes(Connection conn, Name name, int modOp, Attributes attrs) throws NamingException, SQLException{
	if (name.size() == 0) {
	    throw new NamingException("Name is not valid");
	}
	this.exists(conn,name);

	UAIAttributes attrsmgr = new UAIAttributes(conn,sqlStrings,name);
	switch (modOp){
	case DirContext.ADD_ATTRIBUTE:
	    attrsmgr.add(attrs);
	    break;
	case DirContext.REMOVE_ATTRIBUTE:
	    attrsmgr.delete(attrs);
	    break;
	case DirContext.REPLACE_ATTRIBUTE:
	    attrsmgr.replace(attrs);
	    break;
	}
    }

    /**
     * Throws NameNotFoundException when users.search.userId returns no row; an empty name passes
     * without a query.
     */
    protected void exists(Connection conn, Name name) throws NameNotFoundException, SQLException {
	ResultSet rs = null;
	PreparedStatement ps = null;	
	String sql = sqlStrings.get("users.search.userId");
	try {
	ps = conn.prepareStatement(sql);
	if (!name.toString().equals("")) {
	    ps.setString(1, name.toString());
	    rs = ps.executeQuery();
	    if ( rs == null || !rs.next() ){
		throw new NameNotFoundException(name.toString());
	    }
	}
	} finally {
	    DBUtil.closeResultSet(rs);
	    DBUtil.closeStmt(ps);
	}
    }

	
    /**
     * exists runs first, so an unknown user fails before any search statement is prepared. A
     * one-level search on a non-empty name returns no results.
     */
    protected NamingEnumeration2  search(Connection conn, Name name, Attributes matchAttrs,
					 SearchControls cons) throws NamingException, SQLException{
	ResultSet rs = null;
	PreparedStatement ps = null;
	String nameStr = name.toString();

	try{
	    this.exists(conn,name);
	    if ( ( name != null && name.size() > 0 ) && SearchControls.ONELEVEL_SCOPE == cons.getSearchScope()){
		return new EmptyNamingEnumeration(conn);
	    }
	    else if ( SearchControls.OBJECT_SCOPE == cons.getSearchScope() ) {
		String sql = sqlStrings.get("users.getAttrs");
		ps = conn.prepareStatement(sql);
		ps.setString(1, name.toString());
		rs = ps.executeQuery();
		// On success the statement stays open for the enumeration; it is closed here only when an
		// exception is thrown.
		return new UAIGetAttrsEnumeration(this,this.environment,nameStr, conn,ps,cons);
	    }else{
		// For any other scope, the match attributes, base name and controls go to
		// UAISearchSQLBuilder, which returns the prepared statement.
		ps = new UAISearchSQLBuilder(matchAttrs,sqlStrings,name.toString(),conn,cons).getStatement();
		rs = ps.executeQuery();
		return new UAISearchEnumeration(this,this.environment,conn,ps,cons);
		
	    }
	}catch(SQLException e){
	    DBUtil.closeResultSet(rs); 
	    DBUtil.closeStmt(ps);
	    throw e;
	}catch(NamingException e){
	    DBUtil.closeResultSet(rs); 
	    DBUtil.closeStmt(ps);
	    throw e;
	}
    }

    /**
     * obj is ignored; the user is created with no attributes, so no organization is stored.
     */
    protected void bind(Connection conn, Name name, Object obj) throws NamingException, SQLException{
	createSubcontext(conn,name,null);
    }
    	
    protected void unbind(Connection conn, Name name) throws NamingException, SQLException{
	destroySubcontext(conn,name);
    }

    protected NamingEnumeration search(Connection conn, Name name, String str,
				       SearchControls cons) throws NamingException, SQLException{
	throw new OperationNotSupportedException("search");
    }


    /**
     * The match is exact and case-sensitive, and an empty array selects nothing.
     */
    private boolean isReturnAttribute(String attrId,String[] returningAttrs){
	if (returningAttrs.length == 0) return false;
	for (int i=0; i < returningAttrs.length; i++) {
	    if (returningAttrs[i].equals(attrId)) return true;
	}
	return false;
    }

    private static final char ASTERICKS = '*'; 

    private UAISQLStrings sqlStrings;
		
    /**
     * Result of a one-level search under a user; its only work is closing the connection when
     * asked.
     */
    class EmptyNamingEnumeration extends AbstractNamingEnumeration2 {
	public EmptyNamingEnumeration(Connection conn) {
	    super();
	    this.con = conn;
	}
		
	public Object  next() throws NamingException {
	    throw new NoSuchElementException();
	}
	public boolean hasMore() throws NamingException {
	    return false;
	}
	/**
	 * Closes the connection only when closeConn is true. It clears the reference so a second close
	 * does nothing, and it wraps a close failure as the root cause of a NamingException.
	 */
	public void close(boolean closeConn) throws NamingException {
	    SQLException ex = null;
	    if ( this.con != null && closeConn ) {
		try {
		    this.con.close();
		} catch ( SQLException sqle ) {
		    if ( ex == null ) {
			ex = sqle;
		    }
		} finally {
		    this.con = null;
		}
	    }
	    if ( ex != null ) {
		NamingException ex2 = new NamingException();
		ex2.setRootCause(ex);
		throw ex2;
	    }
	}	
	public boolean hasMoreElements()
	{
	    return false;
	}
		
	public Object nextElement() { 
	    return null;
	}

	private Connection con = null;
    }
	
    /**
     * Object-scope result. The constructor reads the first row, so a missing user raises
     * NameNotFoundException during the search itself, and hasMore stays one row ahead of the
     * caller.
     */
    private static class UAIGetAttrsEnumeration extends ResultSetEnumeration {
	private final UAIDirContext ctx;
	private boolean hasMore;

	UAIGetAttrsEnumeration(UAIDirContext ctx,Hashtable env,String name,Connection conn,PreparedStatement ps, SearchControls cons) throws NamingException, SQLException {
	    super(env,conn,ps,cons);
	    this.ctx = ctx;
	    this.hasMore = rs.next();
	    if (!this.hasMore){
		throw new NameNotFoundException(name);
	    }
	}

	protected Object fetchNext() throws NamingException,
					    SQLException {
	    if (!this.hasMore){
		throw new NoSuchElementException();
	    }

	    String userid = null;
	    String orgid = null;
	    String assignedCtx = null;
	    Attributes attributes = new BasicAttributes();
	    // Any failure reading a column is ignored, which leaves that value and the ones after it
	    // null.
	    try{
		userid = rs.getString("user_id");
		orgid = rs.getString("registered_ctx");
		assignedCtx = rs.getString("assigned_ctx");
	    }catch(Exception e){}

	    // A null returning-attributes array returns all three attributes, even when their values
	    // are null.
	    if (searchControls.getReturningAttributes() == null || ctx.isReturnAttribute("user_id",searchControls.getReturningAttributes())) {
		attributes.put("user_id",userid);
	    }

	    if (searchControls.getReturningAttributes() == null || ctx.isReturnAttribute(ORGANIZATION,searchControls.getReturningAttributes())) {
		attributes.put(ORGANIZATION,orgid);
	    }
	    if (searchControls.getReturningAttributes() == null || ctx.isReturnAttribute(ASSIGNED_CTX,searchControls.getReturningAttributes())) {
		attributes.put(ASSIGNED_CTX,assignedCtx);
	    }
	    SearchResult result;
	    DirContext newDirContext = null;
	    // With the object flag set, each result carries a new context built from this one and the
	    // user id.
	    if(searchControls.getReturningObjFlag()) {
		newDirContext = new UAIDirContext(ctx,userid);
		result = new SearchResult(userid, newDirContext, attributes,
					  false);
	    } else {
		result = new SearchResult(userid,null,attributes,false);
	    }
	    // Advancing after the result is built sets hasMore for the next call.
	    this.hasMore = rs.next();
	    return result;
	}
    }

    /**
     * Result of searches built by UAISearchSQLBuilder; each fetchNext moves the cursor forward one
     * row.
     */
    private static class UAISearchEnumeration extends ResultSetEnumeration {
	private final UAIDirContext ctx;

	UAISearchEnumeration(UAIDirContext ctx,Hashtable env,Connection conn,PreparedStatement ps, SearchControls cons) throws NamingException, SQLException {
	    super(env,conn,ps,cons);
	    this.ctx = ctx;
	}

	protected Object fetchNext() throws NamingException,
					    SQLException {
	    if (!rs.next()){
		throw new NoSuchElementException();
	    }

	    String userid = null;
	    String orgid = null;
	    String assignedCtx = null;
	    Attributes attributes = new BasicAttributes();
	    try{
		userid = rs.getString("user_id");
		orgid = rs.getString("registered_ctx");
		assignedCtx = rs.getString("assigned_ctx");
	    }catch(Exception e){}

	    // Unlike the object-scope enumeration, this one leaves out null column values.
	    if (userid != null && (searchControls.getReturningAttributes() == null || ctx.isReturnAttribute("user_id",searchControls.getReturningAttributes()))) {
		attributes.put("user_id",userid);
	    }
	    if (orgid != null && (searchControls.getReturningAttributes() == null || ctx.isReturnAttribute(ORGANIZATION,searchControls.getReturningAttributes()))) {
		attributes.put(ORGANIZATION,orgid);
	    }
	    if (assignedCtx != null && (searchControls.getReturningAttributes() == null || ctx.isReturnAttribute(ASSIGNED_CTX,searchControls.getReturningAttributes()))) {
		attributes.put(ASSIGNED_CTX,assignedCtx);
	    }
	    DirContext newDirContext = null;
	    if(searchControls.getReturningObjFlag()) {
		newDirContext = new UAIDirContext(ctx,userid);
	    }
	    return new SearchResult(userid,newDirContext,attributes,false);
	}
    }

}
