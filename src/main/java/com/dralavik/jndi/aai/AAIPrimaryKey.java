/*
 * Identifies one account by DDN, account number and an optional context, and builds the SQL
 * fragments that depend on whether the context is empty. getId looks up the row id with the
 * account.getid statement. formatContextForSQL supplies the z_context condition, and its
 * placeholder count decides whether callers bind a second parameter.
 */
package com.dralavik.jndi.aai;

import com.dralavik.sql.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AAIPrimaryKey {

	/**
	 * The DDN, the account number and the SQL strings are required; a null context is allowed and
	 * counts as empty.
	 */
	public AAIPrimaryKey(String ddn, String accountContext, String accountNumber, AAISQLStrings sqlStrings){
		if (ddn == null) {
			throw new IllegalArgumentException("ddn is null."); 
		}
		
		if (accountNumber == null) {
			throw new IllegalArgumentException("accountNumber is null."); 
		}

		if (sqlStrings == null) {
			throw new IllegalArgumentException("sqlStrings is null.");
		}

		this.ddn = ddn;
		this.accountContext = accountContext;
		this.accountNumber = accountNumber;
		this.sqlStrings = sqlStrings;
	}

	public long getId(Connection con) throws SQLException{
		if (con.isClosed()) {
			throw new IllegalArgumentException("Database connection is closed.");
		}

		String queryCriteria = formatContextForSQL();
		String sql = sqlStrings.get("account.getid", new String[]{queryCriteria}, ddn, con);
		
		PreparedStatement prepStmt = null;

		ResultSet rset = null;

		try{		
			prepStmt = con.prepareStatement(sql);
			prepStmt.setString(1, accountNumber);
			if (! hasEmptyContext()) {
				prepStmt.setString(2, accountContext);
			}

			rset = prepStmt.executeQuery();
			if (rset.next()) {
				// Only the first matching row is read, and no match gives -1, the value callers
				// test for.
				return rset.getLong("id");
			}
		} finally {
			DBUtil.closeResultSet(rset);
			DBUtil.closeStmt(prepStmt);
		}

		return -1;
	}

	public boolean hasEmptyContext(){
		// Null and the empty string are treated alike, so both select the "is null" criteria.
		return (accountContext == null) || (accountContext.length() == 0);
	}

	/**
	 * With table "a" and a non-empty context this gives "a.z_context = ?"; with a null table the
	 * prefix is left out.
	 */
	public String formatContextForSQL(String table){
		String queryCriteria= null;
		
		if (hasEmptyContext()) {
			queryCriteria = "z_context is null";
		} else {
			queryCriteria = "z_context = ?";
		}
		
		// prefix the criteria with the table name.
		if (table != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(table).append(".").append(queryCriteria);
			return sb.toString();
		}
		else{
			return queryCriteria;
		}
	}

	public String formatContextForSQL(){
		return formatContextForSQL(null);
	}
	
	public String getAccountNumber(){
		return accountNumber;
	}

	public String getAccountContext(){
		return accountContext;
	}

	public String getDDN(){
		return ddn;
	}
	
	/**
	 * A null context prints as the text null, since StringBuffer appends a null string that way.
	 */
	public String toString(){
		return (new StringBuffer())
		.append(accountContext)
		.append(" ")
		.append(accountNumber)
		.append(" ")
		.append(ddn)
		.toString();
	}

	private AAISQLStrings sqlStrings = null;
	private String ddn = null;
	private String accountNumber = null;
	private String accountContext = null;
}
