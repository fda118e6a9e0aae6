/*
 * Looks up SQL text by keyword from the inherited SQLStrings store and fills it in for one DDN.
 * replaceTableNames swaps each #{name} marker for the database object name that DDNDBUtility
 * returns. The three-argument get then passes the result through SimpleMessageFormat with the
 * caller's arguments. The remaining getters read per-key settings: where flags, alias prefixes,
 * order-by text and numbered alias pairs.
 */
package com.dralavik.jndi.aai;

import com.dralavik.jndi.SQLStrings;
import com.dralavik.jndi.SimpleMessageFormat;
import com.dralavik.sql.ddn.DDNDBUtility;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.naming.ConfigurationException;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class AAISQLStrings extends SQLStrings {

	/**
	 * SQL and IO failures during loading are rethrown as ConfigurationException with the original
	 * as root cause, so callers only have to handle NamingException.
	 */
	public static AAISQLStrings newInstance(Hashtable env, DataSource ds) throws NamingException{
		AAISQLStrings aaiSQLStrings = null;
		try {
			aaiSQLStrings = new AAISQLStrings(ds, env);
		}catch(SQLException e) {
			ConfigurationException ce = new ConfigurationException();
			ce.setRootCause(e);
			throw ce;
		}catch(IOException e) {
			ConfigurationException ce = new ConfigurationException();
			ce.setRootCause(e);
			throw ce;
		}

		return aaiSQLStrings;
	}
	

	public AAISQLStrings(String sql_file, Hashtable env) throws IllegalArgumentException, IOException{
		super(sql_file, env);
	}

	public AAISQLStrings(DataSource ds, Hashtable env) throws IllegalArgumentException, SQLException, IOException {
		super(ds, env);
	}
			
	/**
	 * Table names are replaced before formatting, so the arguments are applied to text that
	 * already holds the real object names.
	 */
	public String get(String query_keyword, Object[] args, String ddn, Connection con ) throws SQLException{
		String format = replaceTableNames(query_keyword, new DDNDBUtility(con, ddn));
		SimpleMessageFormat smf = new SimpleMessageFormat(format);
		return smf.format(args);
	}

	public String get(String query_keyword, String ddn, Connection con ) throws SQLException{
		return replaceTableNames(query_keyword, new DDNDBUtility(con, ddn));
	}
	
	/**
	 * The value of the DB key is passed as the prefix for every lookup, with a DDNDBUtility built
	 * per call from the connection and the DDN.
	 */
	private String replaceTableNames(String query_keyword, DDNDBUtility ddndbUtil){
		String table_prefix = get("DB");
		String format_str = get(query_keyword);
		StringBuffer format = new StringBuffer(format_str.length()*2);		
		int prev = 0;
		int pos = 0;
		int end = 0;

		while (true) {
			pos = format_str.indexOf("#{", prev);

			if (pos == -1) {
				//no more
				format.append(format_str.substring(prev));
				break;
			}

			end = format_str.indexOf("}", pos);

			// An opening #{ with no closing brace anywhere after it throws.
			if (end == -1) {
				throw new IllegalArgumentException();
			}

			//copy the segment before #{
			format.append(format_str.substring(prev, pos));

			String tablename = ddndbUtil.getDBObjectName(format_str.substring(pos+2, end), table_prefix);
			
			// When no object name is found the marker is copied back unchanged, e.g. "from
			// #{acct}" stays "from #{acct}".
			if (tablename != null) {
				format.append(tablename);
			}else{
				format.append(format_str.substring(pos, end+1));
			}
		  
			// Scanning resumes after the closing brace, so the text between markers is copied
			// exactly once.
			prev = end + 1;
		}

		return format.toString();
	}
	
	public boolean hasWhere(String key){
		String key_str = get(key + WHERE);
		
		if (key_str == null) {
			key_str = EMPTY_SPACE;
		}
		
		// Only a value equal to true, ignoring case, gives true; a missing key maps to the empty
		// string and so to false.
		return (new Boolean(key_str)).booleanValue();
	}

	public String getDefaultAliasPrefix(String key){
		String defPrefix = get(key+DEFT_ALIAS_PREFIX);
		return defPrefix == null?EMPTY_SPACE:defPrefix;
	}

	public String getOrderBy(String key){
		String defPrefix = get(key+ORDERBY);
		return defPrefix == null?EMPTY_SPACE:defPrefix;
	}
	
	/**
	 * Reads key.alias.0 through key.alias.19 and skips any gaps. Each value is split at its first
	 * comma, so "a,b.c" maps a to b.c. Values without a comma are ignored.
	 */
	public HashMap getAliasMap(String key){
		final int  MAX_ALIAS =  20;
		
		HashMap aliasMap = new HashMap();
		
		String aliasKey = null;
		
		for (int i = 0; i < MAX_ALIAS; i++) {
			aliasKey = null;
			try{
				aliasKey = get(key+ALIAS+String.valueOf(i));
			}catch(MissingResourceException e) {
				continue;
			}
				 
			if (aliasKey == null) {
				continue;
			}
			
			int p = aliasKey.indexOf(COMMA);

			if (p != -1) {
				aliasMap.put(aliasKey.substring(0, p), aliasKey.substring(p+1, aliasKey.length()));
			}
		}
		
		return aliasMap;
	} 
	
	private static final String WHERE = ".where";
	private static final String DEFT_ALIAS_PREFIX = ".default_alias_prefix";
	private static final String ORDERBY = ".orderby";
	private static final String ALIAS = ".alias.";
	private static final char COMMA = ',';
	private static final String EMPTY_SPACE = "";
}
