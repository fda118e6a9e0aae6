/*
 * Runs the account-level SQL on one connection. Each method takes an AAIPrimaryKey, looks up the
 * statement text by keyword in AAISQLStrings for the key's DDN, and binds the account number as
 * parameter 1 and the context as parameter 2. The statement and any result set are closed in a
 * finally block. add and delete first call getId to learn whether the account exists.
 */
package com.dralavik.jndi.aai;

import com.dralavik.sql.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class AAINode {

	/**
	 * Both arguments are required, and the connection is used as given and never closed here.
	 */
	public AAINode(Connection con, AAISQLStrings sqlStrings){
		if (con == null) {
			throw new IllegalArgumentException("con is null.");
		}
		
		if (sqlStrings == null) {
			throw new IllegalArgumentException("sqlStrings is null.");
		}
		
		this.con = con;
		this.sqlStrings = sqlStrings;
	}

	public void add(AAIPrimaryKey key) throws SQLException, NamingException{
		long acctId = key.getId(con);
		// getId returns -1 when no row matches, so only a positive id counts as an existing
		// account.
		if (acctId > 0) {
			throw new NameAlreadyBoundException("account exists");
		}
		String sql = sqlStrings.get("account.insert", key.getDDN(), con);
		
		PreparedStatement prepStmt = null;
		
		try{
			prepStmt = con.prepareStatement(sql);
			prepStmt.setString(1, key.getAccountNumber());

			// The insert always has two parameters, so an empty context is bound as SQL NULL
			// rather than left unset.
			if (! key.hasEmptyContext()) {
				prepStmt.setString(2, key.getAccountContext());
			} else {
				prepStmt.setNull(2, java.sql.Types.VARCHAR);
			}

			prepStmt.execute();
		}finally{
			DBUtil.closeStmt(prepStmt);
		}
	}
	
	public void delete(AAIPrimaryKey key) throws SQLException, NamingException{
		long acctId = key.getId(con);
		if (acctId == -1) {
			throw new NameNotFoundException();
		}

		// The criteria is either "z_context = ?" or "z_context is null". Only the first has a
		// placeholder, which is why parameter 2 is bound only for a non-empty context.
		String queryCriteria = key.formatContextForSQL();
		
		String sql = sqlStrings.get("account.delete", new String[]{queryCriteria}, key.getDDN(), con);

		PreparedStatement prepStmt = null;

		try{
			prepStmt = con.prepareStatement(sql);
			prepStmt.setString(1, key.getAccountNumber());

			if (! key.hasEmptyContext()) {
				prepStmt.setString(2, key.getAccountContext());
			}

			prepStmt.execute();
		}finally{
			DBUtil.closeStmt(prepStmt);
		}

	}
	
	public boolean hasSummary(AAIPrimaryKey key) throws SQLException, NamingException{
		String queryCriteria = key.formatContextForSQL();
		// The DDN and the context criteria are both passed as format arguments to the search.idx
		// statement.
		String sql = sqlStrings.get("search.idx",
										new String[]{key.getDDN(), queryCriteria},
										key.getDDN(),
										con);

		PreparedStatement prepStmt = null;
		ResultSet rset = null;

		try{		
			prepStmt = con.prepareStatement(sql);
			prepStmt.setString(1, key.getAccountNumber());
			if (! key.hasEmptyContext()) {
				prepStmt.setString(2, key.getAccountContext());
			}

			rset = prepStmt.executeQuery();
			// True when at least one row matches; the row's content is not read.
			return rset.next();
		} finally {
			DBUtil.closeResultSet(rset);
			DBUtil.closeStmt(prepStmt);
		}
	}
	
	/**
	 * Binds parameters the same way as hasSummary, but runs the accountmap.select statement with
	 * only the context criteria as its argument.
	 */
	public boolean hasCostCenter(AAIPrimaryKey key) throws SQLException, NamingException{
		String queryCriteria = key.formatContextForSQL();
		String sql = sqlStrings.get("accountmap.select",
										new String[]{queryCriteria},
										key.getDDN(),
										con);

		PreparedStatement prepStmt = null;
		ResultSet rset = null;

		try{		
			prepStmt = con.prepareStatement(sql);
			prepStmt.setString(1, key.getAccountNumber());
			if (! key.hasEmptyContext()) {
				prepStmt.setString(2, key.getAccountContext());
			}

			rset = prepStmt.executeQuery();
			return rset.next();
		} finally {
			DBUtil.closeResultSet(rset);
			DBUtil.closeStmt(prepStmt);
		}

	}

	private Connection con = null;
	private AAISQLStrings sqlStrings = null;
	
	public Hashtable environment = null;
	public EnvironmentAdapter envAdapter = null;
}
