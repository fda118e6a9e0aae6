/*
 * Implements a database-backed directory context in which names identify accounts by account
 * context and account number, and every write is repeated under each DDN from the environment
 * adapter. Names are parsed into attributes by AAIName. Node work goes to AAINode, account columns
 * to AAIAttributes and cost centers to CostCenterAttribute. A search checks the base name and
 * builds one union SQL statement over the chosen DDNs. It hands the statement and connection to a
 * nested enumeration that folds consecutive rows of one account into one SearchResult.
 */
package com.dralavik.jndi.aai;

import com.dralavik.jndi.DBDirContext;
import com.dralavik.jndi.DBNameParser;
import com.dralavik.jndi.EmptyNamingEnumeration;
import com.dralavik.jndi.NamingEnumeration2;
import com.dralavik.jndi.ResultSetEnumeration;
import com.dralavik.jndi.UserTransactionFactory;
import com.dralavik.jndi.aai.sql.UnionSQLStatement;
import com.dralavik.sql.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.sql.DataSource;

public class AAIDirContext extends DBDirContext
{
	protected AAIDirContext(Hashtable environment, DataSource ds,
		UserTransactionFactory factory, DBNameParser parser) throws NamingException
	{
		super(environment, ds, factory, parser);
		
		// The cast requires the parser passed in to be an AAIName; any other DBNameParser fails
		// here with ClassCastException.
		this.parser = (AAIName)parser;
		envAdapter = new EnvironmentAdapter(this.environment);
		
		sqlStrings = AAISQLStrings.newInstance(environment, ds);
	}
	protected AAIDirContext(AAIDirContext ctx) throws NamingException
	{
		super(ctx);
		// Copies share the adapter, SQL strings and parser by reference, so every context derived
		// from one initial context reads the same settings.
		envAdapter = ctx.envAdapter;
		sqlStrings = ctx.sqlStrings;
		parser = ctx.parser;
	}
	protected AAIDirContext(AAIDirContext ctx, String name) throws NamingException
	{
		super(ctx, name);
		envAdapter = ctx.envAdapter;
		sqlStrings = ctx.sqlStrings;
		parser = ctx.parser;
	}		
	protected AAIDirContext(AAIDirContext ctx, Name name) throws NamingException
	{
		super(ctx, name);
		envAdapter = ctx.envAdapter;
		sqlStrings = ctx.sqlStrings;
		parser = ctx.parser;
	}		
	protected Context newInstance() throws NamingException
	{
		return new AAIDirContext(this);
	}
	protected Context createSubcontext(Connection con, 
		Name name) throws NamingException, SQLException
	{
		// A missing or empty accountContext or accountNumber leaves the matching local null, and
		// that null is passed to every key.
		Attributes attrs = parser.parseAttributes(name);
		
		String acctContext = null, acctNum = null;
		Attribute attr = attrs.get("accountContext");
		if(attr != null && attr.size() > 0)
			acctContext = attr.get(0).toString();
		attr = attrs.get("accountNumber");
		if(attr != null && attr.size() > 0)
			acctNum = attr.get(0).toString();
			
		AAINode node = new AAINode(con, sqlStrings);
		
		String[] ddns = envAdapter.getDDNs();
		// One key per DDN goes through the same node, so with three DDNs the account is created
		// three times, once under each.
		for(int i=0; i<ddns.length; i++)
		{
			AAIPrimaryKey key = new AAIPrimaryKey(
				ddns[i], acctContext, acctNum, sqlStrings);
			node.add(key);
		}

		// The returned context is a plain copy of this one, not a context positioned at the new
		// name.
		return new AAIDirContext(this);
	}
	protected void destroySubcontext(Connection con, 
		Name name) throws NamingException, SQLException
	{
		AAINode node = null;
		Attributes attrs = parser.parseAttributes(name);
		
		String acctContext = null, acctNum = null;
		Attribute attr = attrs.get("accountContext");
		if(attr != null && attr.size() > 0)
			acctContext = attr.get(0).toString();
		attr = attrs.get("accountNumber");
		if(attr != null && attr.size() > 0)
			acctNum = attr.get(0).toString();
		
		node = new AAINode(con, sqlStrings);
		
		String[] ddns = envAdapter.getDDNs();
		
		// Counts DDNs where no account was found. With three DDNs and the account in only one,
		// count ends at 2 and no exception is thrown.
		int count = 0;
		for(int i=0; i<ddns.length; i++)
		{
			AAIPrimaryKey key = new AAIPrimaryKey(
				ddns[i], acctContext, acctNum, sqlStrings);
			
			// Both checks run for each DDN just before its delete, so an account with a summary or
			// cost center stops the loop at that DDN.
			if(node.hasSummary(key) == true)
				throw new AttributeInUseException("Account has summary.");
			
			if(node.hasCostCenter(key) == true)
				throw new AttributeInUseException("Account is allocated to a cost center.");
			
			try
			{
				node.delete(key);
			}catch(NameNotFoundException e)
			{
				++count;
			}
		}
		if(count == ddns.length)
			throw new NameNotFoundException("account number " + acctContext +
				" " + acctNum + " does not exist.");
	}	
	protected void exists(Connection con, Name name) throws NamingException, SQLException
	{
		// An empty name needs no lookup and passes.
		if(name.size() == 0)
			return;
		
		Attributes attrs = parser.parseAttributes(name);
		String[] ddns = envAdapter.getDDNs();	
		boolean found = false;
		
		for(int i=0; i<ddns.length; i++)
		{
			// This requires the parsed name to carry a value for both accountContext and
			// accountNumber.
			AAIPrimaryKey key = new AAIPrimaryKey(
				ddns[i], attrs.get("accountContext").get(0).toString(), 
				attrs.get("accountNumber").get(0).toString(), sqlStrings);
				
			// found is never reset, so an id above zero under any one DDN is enough.
			if(key.getId(con) > 0)
				found = true;
		}
		if(!found)
			throw new NameNotFoundException(name.toString());
	}
	protected void modifyAttributes(Connection con, Name name, 
				int mods, Attributes attrs ) throws NamingException, SQLException
	{
		Attributes sAttrs = parser.parseAttributes(name);
		
		String acctContext = null, acctNum = null;
		Attribute attr = sAttrs.get("accountContext");
		if(attr != null && attr.size() > 0)
			acctContext = attr.get(0).toString();
		attr = sAttrs.get("accountNumber");
		if(attr != null && attr.size() > 0)
			acctNum = attr.get(0).toString();
		
		AAIAttributes accountAttr = new AAIAttributes(con, sqlStrings);
		CostCenterAttribute costCenterAttr = new CostCenterAttribute(con, sqlStrings);
		
		String[] ddns = envAdapter.getDDNs();
		
		int count = 0;
		for(int i=0; i<ddns.length; i++)
		{
			AAIPrimaryKey key = new AAIPrimaryKey(
				ddns[i], acctContext, acctNum, sqlStrings);
			
			try
			{
				// mods applies one operation to the whole attribute set; any value other than
				// these three does nothing, leaves count at 0 and returns without error.
				switch(mods)
				{
					case DirContext.REMOVE_ATTRIBUTE:
						accountAttr.delete(key, attrs);
						accountAttr.unregisterSubAccounts(key, attrs);
						costCenterAttr.delete(key, attrs);
						break;	
					case DirContext.ADD_ATTRIBUTE:
						accountAttr.update(key, attrs);
						accountAttr.registerSubAccounts(key, attrs);
						costCenterAttr.add(key, attrs);
						break;
					// Replace updates the account columns, then removes and re-adds sub-account
					// registration and cost centers.
					case DirContext.REPLACE_ATTRIBUTE:
						accountAttr.update(key, attrs);	
						accountAttr.unregisterSubAccounts(key, attrs);	
						accountAttr.registerSubAccounts(key, attrs);	
						costCenterAttr.delete(key, attrs);
						costCenterAttr.add(key, attrs);
						break;
				}
				
			}catch(NameNotFoundException e)
			{
				// A NameNotFoundException skips the remaining steps for this DDN only; any other
				// exception ends the whole loop.
				++count;
			}
		}
		// As in destroySubcontext, the account is reported missing only when every DDN missed.
		if(count == ddns.length)
			throw new NameNotFoundException("account number " + acctContext +
				" " + acctNum + " does not exist.");	
	}
	
	protected NamingEnumeration2 search(Connection con, Name basename, 
		Attributes matchingAttributes, SearchControls cons) 
		throws NamingException, SQLException
	{
		// Throws NameNotFoundException before any SQL is built if the base account is not found.
		exists(con, basename);
	
		DDNAttributeBuilder ddnBuilder = new DDNAttributeBuilder(envAdapter);
		
		Attributes names = null;
		if(basename != null && basename.size() > 0)
		{
			// A one-level search under an account yields an empty enumeration; the connection is
			// closed here because no enumeration receives it.
			if(cons.getSearchScope() == SearchControls.ONELEVEL_SCOPE)
			{
				if(con != null)
					con.close();
					
				return new EmptyNamingEnumeration();
			}
			names = parser.parseAttributes(basename);
			Attribute attr = names.get("accountContext");
			if(attr.size() > 0)
			{
				Object val = attr.get();
				// An empty-string accountContext is cleared to an attribute with no values and put
				// back, so the builder gets no context instead of a blank one.
				if(val != null && val.toString().length() == 0)
				{
					attr.clear();
					names.put(attr);
				}
			}
		}
		Attributes attrs = null;
		if(matchingAttributes != null)
		{
			// Cloning keeps the removal of ddn from changing the caller's set; the removed
			// attribute, possibly null, goes to the builder that supplies the DDN list.
			attrs = (Attributes)matchingAttributes.clone();
			Attribute ddnAttr = attrs.remove("ddn");
			ddnBuilder.add(ddnAttr);
		}
		String[] ddns = ddnBuilder.getDDNS();
			
		PreparedStatement prep = null;
		 
		try
		{
			String[] retAttrs = cons.getReturningAttributes();
		
			// The union statement keeps its SQL template and parameter values together; populate
			// binds them to the prepared statement.
			UnionSQLStatement uStmt = 
				new AAISearchSQLBuilder(attrs, retAttrs, 
					 envAdapter, ddns, sqlStrings, con, names, cons.getSearchScope()).getSQLStmt();
			String sql = uStmt.getTemplate();
							
			debug("search sql", sql);
			prep =  con.prepareStatement(sql);
			
			prep = uStmt.populate(prep);
			
			// On success the connection and statement pass to the enumeration and stay open; on
			// failure only the statement is closed.
			return new AAISummaryEnumeration(this, 
				environment, con, prep,  cons, 
					envAdapter.getIndexFields(con), envAdapter.getHistory());
		}catch(SQLException e)
		{
			DBUtil.closeStmt(prep);
			throw e;
		}catch(NamingException e)
		{
			DBUtil.closeStmt(prep);
			throw e;
		}catch(Exception e)
		{
			// Other exceptions are wrapped with the original as root cause, so callers see only
			// the two declared types.
			DBUtil.closeStmt(prep);
			NamingException ne = new NamingException(e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}
	protected NamingEnumeration search(Connection con, Name basename, 
		String filterExpression, SearchControls cons) throws NamingException, SQLException
	{
		// Only attribute-based search is supported; string filters always fail.
		throw new OperationNotSupportedException("search");
	}
	/**
	 * Turns search rows into one SearchResult per account name, holding either its attributes and
	 * a child context or, when rows carry Z_IVN, a table of summary rows.
	 */
	private static class AAISummaryEnumeration extends ResultSetEnumeration
	{
		AAISummaryEnumeration(AAIDirContext dirCtx, Hashtable env, 
			Connection con, PreparedStatement prep, SearchControls cons, 
				String[] indexFields, long history) throws NamingException, SQLException
		{
			super(env, con, prep, cons);
			
			this.dirContext = dirCtx;
			this.dateFormatter = null;
			this.returnAttributes = null;
			this.history = 0;
			this.header = null;
			
			this.returnAttributes = buildReturnAttrs(cons.getReturningAttributes());
			
			dateFormatter = new SimpleDateFormat(AAIConstants.DATE_FORMAT);
			
			hasIvn = hasZIVN();
			
			header = generateSummaryHeader(indexFields);
			
			// Reads the first row ahead, so hasMore tells fetchNext whether a current row exists.
			hasMore = rs.next();
			
			this.history = history;
		}
		private String[] buildReturnAttrs(String[] retAttrs) throws NamingException
		{
			// null means every schema attribute and an empty array means none. Otherwise each name
			// is validated and duplicates dropped, e.g. {status, status} gives {status}, without
			// keeping the requested order.
			if(retAttrs == null)
				return AAISchema.getSchema();
			
			if(retAttrs != null && retAttrs.length == 0)
				return new String[0];
				
			HashMap attrs = new HashMap();
			for(int i=0; i<retAttrs.length; i++)
			{
				if(AAISchema.isValidAttribute(retAttrs[i]) == false)
					throw new InvalidAttributeIdentifierException(retAttrs[i] + 
						" attribute is not valid.");
					
				attrs.put(retAttrs[i],retAttrs[i]);
			}
			return (String[])attrs.keySet().toArray(new String[0]);		
		}
		protected Attributes generateAttributes(Attributes attrs) 
			throws NamingException, SQLException
		{
			// With no requested attributes the fresh set comes back untouched, so results carry no
			// attributes.
			if(returnAttributes != null && returnAttributes.length == 0)
				return attrs;
			
			for(int i=0; i<returnAttributes.length; i++)
			{
				Object val = rs.getObject(returnAttributes[i] );
				if(val != null)
				{
					String attr = returnAttributes[i];
					if(val instanceof Timestamp)
					{
						Timestamp time = (Timestamp)val;
						Date date = new Date(time.getTime());
						val = dateFormatter.format(date);
					}
					// Values are appended to an existing attribute of that name, so several rows
					// of one account merge into a multi-valued attribute.
					Attribute a = attrs.get(attr);
					if(a == null)
						a = new BasicAttribute(attr);
					if(val != null)
						a.add(val.toString());
					attrs.put(a);
				}
			}
			return attrs;
		}
		private boolean hasZIVN() throws SQLException
		{
			ResultSetMetaData meta = rs.getMetaData();
			// JDBC column indexes start at 1, hence i+1.
			for(int i=0; i<meta.getColumnCount(); i++)
			{
				String col = meta.getColumnName(i+1);
				
				if(col.equalsIgnoreCase("Z_IVN"))
					return true;
			}
			return false;
		}
		protected String[] generateSummaryHeader(String[] summaryFields) throws SQLException
		{
			if(summaryFields != null)
			{
				// An empty index list comes back unchanged, without a DDN column; a non-empty one
				// gets DDN in front, e.g. {A, B} becomes {DDN, A, B}.
				if(summaryFields.length == 0)
					return summaryFields;
				String[] summary = new String[summaryFields.length + 1];
				summary[0] = AAIConstants.DDN;
				
				System.arraycopy(summaryFields, 0, summary, 1, summary.length - 1);
				return summary;
			}
			// Without index fields the header is DDN plus every column the schema does not mark
			// read-only, minus Z_IVN; the HashMap leaves the column order unspecified.
			ResultSetMetaData meta = rs.getMetaData();
			HashMap summary = new HashMap(meta.getColumnCount());
			for(int i=0; i<meta.getColumnCount(); i++)
			{
				String col = meta.getColumnName(i+1);
				
				if((col.equalsIgnoreCase(AAIConstants.DDN) || AAISchema.isReadOnly(col) == false) &&
					col.equalsIgnoreCase("Z_IVN") == false)
				summary.put(col, col);
			}
			return (String[])summary.keySet().toArray(new String[0]);
		}
		protected String[] generateSummary() throws SQLException
		{
			// One row aligned with header, read by column name from the current row; timestamps
			// are formatted as dates and SQL nulls stay null.
			String[] data = new String[header.length];
			for(int i=0; i<header.length; i++)
			{
				Object val = rs.getObject(header[i]);
				if(val instanceof Timestamp)
				{
					Timestamp time = (Timestamp)val;
					Date date = new Date(time.getTime());
					val = dateFormatter.format(date);
				}
				if(val != null)
					data[i] = val.toString();
				else
					data[i] = null;
			}
			return data;
		}
		protected Object fetchNext() throws NamingException
		{
			try
			{
				if(hasMore == false)
					throw new NoSuchElementException();
				
				// Rows are consumed while they carry this name, so rows of one account must be
				// adjacent or it comes back as several results.
				String key = AAIName.toString(rs);
				
				Attributes attrs = new BasicAttributes();
				
				ArrayList summary = new ArrayList(20);
				summary.add(header);
				
				long z_ivn = -1;
				long count = 0;
				
				while(key.equals(AAIName.toString(rs)))
				{	
						
					attrs  = generateAttributes(attrs);	
					
					// A summary row is added whenever Z_IVN changes, up to history rows: with
					// history 2 and Z_IVN values 5, 5, 4, 3 the rows for 5 and 4 are kept.
					if(hasIvn && count < history)
					{
						long ivn = rs.getLong("Z_IVN");
						if(z_ivn != ivn)
						{
							z_ivn = ivn;
							summary.add(generateSummary());
							count++;
						}
					}
					// Stepping past a group leaves the cursor on the next account's first row for
					// the following call.
					hasMore = rs.next();
					if(hasMore == false)
						break;
				}
				
				// With Z_IVN the object is the String[][] table whose first row is the header;
				// otherwise it is a child context for the account name.
				if(hasIvn)
				{
					return new SearchResult(key, (String[][])summary.toArray(new String[0][]), 
						attrs, false);
				}else
				{
					AAIDirContext ctx = new AAIDirContext(dirContext, key);
					return new SearchResult(key, ctx, attrs, false);
				}
			}catch(SQLException e)
			{
				NamingException ne = new NamingException();
				ne.setRootCause(e);
				throw ne;
			}
		}
		/**
		 * This flag is used to indicate if a row has been fetched.
		 */
		private boolean hasMore;
		/**
		 * This indicates if the result set has a Z_IVN column
		 */
		private boolean hasIvn;
		/**
		 * This variable is used to format date values to
		 * string
		 */
		private SimpleDateFormat dateFormatter;
		/**
		 * Columns copied into each result's attributes; empty means none.
		 */
		private String[] returnAttributes;
		/**
		 * Maximum summary rows per result, not counting the header.
		 */
		private long history;
		private final AAIDirContext dirContext;
		private String[] header;
	}
	/**
	 * Shared with every context derived through the copy constructors.
	 */
	private AAIName parser = null;
	private AAISQLStrings sqlStrings;
	private EnvironmentAdapter envAdapter = null;
}
