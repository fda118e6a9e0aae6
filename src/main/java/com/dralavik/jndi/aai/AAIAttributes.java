/*
 * Writes the account columns assigned_ctx, registered_ctx and status for one account under one
 * DDN, and links or unlinks its sub-accounts. update and delete build a SET clause from whichever
 * of the three attributes are present and put it into the account.update template with the key's
 * context SQL. They then bind values in the same fixed order, followed by the account number and,
 * when present, the account context. registerSubAccounts and unregisterSubAccounts set or clear
 * the registered context through account.update.subaccounts.
 */
package com.dralavik.jndi.aai;

import com.dralavik.jndi.SQLStrings;
import com.dralavik.sql.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.InvalidAttributesException;

public class AAIAttributes
{
	public AAIAttributes(Connection con, AAISQLStrings sqlStrings)
	{
		if(con == null)
			throw new IllegalArgumentException("con is null.");
		if(sqlStrings == null)
			throw new IllegalArgumentException("sqlStrings is null.");
		
		this.con = con;
		this.sqlStrings = sqlStrings;
	}
	/**
	 * Walks ACCT_ATTRIBUTES in order, appends "name = ?, " for each present attribute and cuts at
	 * the last comma. For example, assigned_ctx and status give "assigned_ctx = ?, status = ?"; if
	 * none is present the result is an empty string.
	 */
	private String generateSet(Attributes attrs)
	{
		StringBuffer attrBuf = new StringBuffer(300);
		
		for(int i=0; i<ACCT_ATTRIBUTES.length; i++)
		{
			if(attrs.get(ACCT_ATTRIBUTES[i]) != null)
			{
				attrBuf.append(ACCT_ATTRIBUTES[i]);
				attrBuf.append(" = ?");
				attrBuf.append(", ");
			}
		}
		String attr = attrBuf.toString();
		int index = attr.lastIndexOf(',');
		if(index < 0)
			return attr;
		
		return attr.substring(0, index);		
	}
	public void update(AAIPrimaryKey key, 
		Attributes attributes) throws SQLException, NamingException
	{
		// An empty set is rejected, but a set holding none of the three account attributes passes
		// this check and returns below without running SQL.
		if(attributes.size() == 0)
			throw new InvalidAttributesException("attributes is empty");
		// A negative id means the account is absent under this key's DDN; modifyAttributes counts
		// this NameNotFoundException per DDN.
		if(key.getId(con) < 0)
			throw new NameNotFoundException("account " + key.toString() + " does not exist");
	
		String updAttrs = generateSet(attributes);
		if(updAttrs.length() == 0)
			return;
		
		String sql = key.formatContextForSQL();
		
		String[] args = new String[] { updAttrs, sql };
			
		String stmt = sqlStrings.get("account.update", args, key.getDDN(), con); 
			
		PreparedStatement prep = null;
		try
		{
			prep = con.prepareStatement(stmt);
			
			// Binding walks the same ACCT_ATTRIBUTES order as generateSet, so each value lands on
			// its own placeholder; an attribute with no values binds SQL NULL.
			int pos = 1;
			for(int i=0; i<ACCT_ATTRIBUTES.length; i++)
			{
				Attribute attr = attributes.get(ACCT_ATTRIBUTES[i]);
				if(attr != null)
				{
					Object val = null;
					if(attr.size() > 0)
						val = attr.get();
					if(val == null)
					{
						if(ACCT_ATTRIBUTES[i].equals("status"))
							prep.setNull(pos++, Types.DATE);
						else
							prep.setNull(pos++, Types.VARCHAR);
					}
					else
					{
						// status is stored as a date parsed with DATE_FORMAT; a parse failure
						// becomes InvalidAttributeValueException before the statement runs.
						if(ACCT_ATTRIBUTES[i].equals("status"))
						{
							Date d = null;
							try
							{
								d = dateFormatter.parse(val.toString());
							}catch(ParseException e)
							{
								throw new InvalidAttributeValueException("Date is in wrong format. " + e.getMessage());
							}
							prep.setDate(pos++, new java.sql.Date(d.getTime()));
						}
						else
							prep.setString(pos++, val.toString());
					}
				}
			}
			// Key parameters follow the SET values. The context is bound only for keys with a
			// non-empty context, so the parameter count depends on the key.
			prep.setString(pos++, key.getAccountNumber());
			if(!key.hasEmptyContext())
				prep.setString(pos++, key.getAccountContext());
			
			prep.execute();
		}finally
		{
			DBUtil.closeStmt(prep);
		}
	}
	/**
	 * The assigned_ctx, registered_ctx, status attributes are mapped to
	 * null.
	 */
	public void delete(AAIPrimaryKey key, Attributes attributes ) 
		throws SQLException, NamingException
	{
		if(attributes.size() == 0)
			throw new InvalidAttributesException("attributes is empty");
		if(key.getId(con) < 0)
			throw new NameNotFoundException("account " + key.toString() + " does not exist");
	
		String updAttrs = generateSet(attributes);
		if(updAttrs.length() == 0)
			return;
		
		String sql = key.formatContextForSQL();
		
		String[] args = new String[] { updAttrs, sql };
			
		String stmt = sqlStrings.get("account.update", args, key.getDDN(), con); 
			
		PreparedStatement prep = null;
		try
		{
			prep = con.prepareStatement(stmt);
			
			int pos = 1;
			// Values in the given attributes are ignored: each present account attribute binds
			// NULL, typed DATE for status and VARCHAR otherwise.
			for(int i=0; i<ACCT_ATTRIBUTES.length; i++)
			{
				Attribute attr = attributes.get(ACCT_ATTRIBUTES[i]);
				if(attr != null)
				{
					if(ACCT_ATTRIBUTES[i].equals("status"))
						prep.setNull(pos++, Types.DATE);
					else
						prep.setNull(pos++, Types.VARCHAR);
				}
			}
			prep.setString(pos++, key.getAccountNumber());
			if(!key.hasEmptyContext())
				prep.setString(pos++, key.getAccountContext());
			
			prep.execute();
		}finally
		{
			DBUtil.closeStmt(prep);
		}
	}
	public void registerSubAccounts(AAIPrimaryKey key, Attributes attributes) 
		throws SQLException, NamingException
	{
	
		// Only keys with an empty context whose attributes carry registered_ctx are handled;
		// anything else returns without SQL.
		if(!key.hasEmptyContext() || attributes.get(AAIConstants.REGISTERED_CTX) == null)
			return;
		
		String stmt = sqlStrings.get("account.update.subaccounts", 
			key.getDDN(), con); 
			
		Attribute attr = attributes.get(AAIConstants.REGISTERED_CTX);

		Object val = null;
		if(attr.size() > 0)
			val = attr.get();
			
		PreparedStatement prep = null;
		// Parameter 2 is a LIKE pattern made from "*," plus the account number, escaped with '*'
		// by SQLStrings; parameter 3 is the account number itself.
		String pattern = SQLStrings.escapeForLike("*," + key.getAccountNumber(), '*');
		try
		{
			prep = con.prepareStatement(stmt);
			if(val == null)
				prep.setNull(1, Types.VARCHAR);
			else
				prep.setString(1, val.toString());
			prep.setString(2, pattern);
			prep.setString(3, key.getAccountNumber());
				
			prep.execute();
	
		}finally
		{
			DBUtil.closeStmt(prep);
		}
	}
	public void unregisterSubAccounts(AAIPrimaryKey key, Attributes attributes) 
		throws SQLException, NamingException
	{
		if(!key.hasEmptyContext() || attributes.get(AAIConstants.REGISTERED_CTX) == null)
			return;
		
		String stmt = sqlStrings.get("account.update.subaccounts", 
			key.getDDN(), con); 
			
		PreparedStatement prep = null;
		String pattern = SQLStrings.escapeForLike("*," + key.getAccountNumber(), '*');
		try
		{
			prep = con.prepareStatement(stmt);
			// Same statement and parameters as registerSubAccounts, except the registered context
			// is always NULL; registered_ctx only has to be present.
			prep.setNull(1, Types.VARCHAR);
			prep.setString(2, pattern);
			prep.setString(3, key.getAccountNumber());
				
			prep.execute();
						
		}finally
		{
			DBUtil.closeStmt(prep);
		}
	}
	
	/**
	 * generateSet and both binding loops depend on this single order.
	 */
	private static String[] ACCT_ATTRIBUTES = 
		{ AAIConstants.ASSIGNED_CTX, AAIConstants.REGISTERED_CTX,
		  AAIConstants.STATUS 
		};
		
	private SimpleDateFormat dateFormatter = new SimpleDateFormat(AAIConstants.DATE_FORMAT);
	private Connection con = null;
	private AAISQLStrings sqlStrings = null;
}
