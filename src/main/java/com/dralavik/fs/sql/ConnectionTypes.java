/*
 * Detects the database vendor from JDBC metadata and caches it in static fields, as both a name
 * string and an integer code. While the cached value is still unknown, each getter runs detection,
 * using either the caller's connection or one opened from DataSourceFactory. An unresolved vendor
 * is therefore retried on every call.
 */
package com.dralavik.fs.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

public class ConnectionTypes {

	public static final String ORACLE		= "ORACLE";
	public static final String SQLSERVER	= "SQLSERVER";
	public static final String DB2			= "DB2";
	public static final String UNKNOWN		= "UNKNOWN"; 

	public static final int DBTYPE_UNKNOWN	= 0;
	public static final int DBTYPE_ORACLE	= 1;
	public static final int DBTYPE_SQLSERVER= 2;
	public static final int DBTYPE_DB2		= 3;

	private static String NAME	= UNKNOWN;
	private static int    TYPE	= DBTYPE_UNKNOWN;

	public static int getConnectionType() {
		// check for static init of TYPE lazily.
		if ( TYPE == DBTYPE_UNKNOWN ) {
			init();
		}
		return TYPE;
	}
	
	public static int getConnectionType( Connection conn ) 
		throws SQLException
	{
		// check for static init of TYPE lazily.
		if ( TYPE == DBTYPE_UNKNOWN ) {
			init( conn );
		}
		return TYPE;
	}

	public static String getConnectionTypeAsString() {
		// Reference comparison works because NAME is only ever assigned one of the constants
		// above.
		if ( NAME == UNKNOWN ) {
			init();
		}
		return NAME;
	}

	public static String getConnectionTypeAsString( Connection conn ) 
		throws SQLException
	{
		if ( NAME == UNKNOWN ) {
			init( conn );
		}
		return NAME;
	}

	//
	// inits
	//
	private static void init()
	{
		// Exceptions from getting the data source or connection are printed and swallowed, which
		// leaves the type unknown. A connection that was opened is closed in the finally block.
		DataSource ds 		= null;
		Connection conn 	= null;
		try {
			ds				= DataSourceFactory.newDataSource();
			conn 			= ds.getConnection();
			init( conn );
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ds = null;
			if ( conn != null ) {
				try { conn.close(); } catch (SQLException ex) {}
			}
		}
	}
	/**
	 * Leaves the caller's connection open. The product name is upper-cased and matched exactly:
	 * "Oracle" becomes "ORACLE" and sets TYPE to 1. A null or unmatched name resets both fields to
	 * unknown.
	 */
	private static void init( Connection conn ) 
		throws SQLException
	{
		DatabaseMetaData metaData = conn.getMetaData();
		String productname = metaData.getDatabaseProductName();
		if ( productname != null ) {
			productname = productname.toUpperCase();
		}
		if ( "DB2/6000".equals( productname ) ) {
			NAME = DB2;
			TYPE = DBTYPE_DB2;
		} else {
			if ( "ORACLE".equals( productname ) ) {
				NAME = ORACLE;
				TYPE = DBTYPE_ORACLE;
			} else {
				if ( "MICROSOFT SQL SERVER".equals( productname ) ) {
					NAME = SQLSERVER;
					TYPE = DBTYPE_SQLSERVER;
				} else {
					NAME = UNKNOWN;
					TYPE = DBTYPE_UNKNOWN;
					System.out.println("Cannot resolve database type based on a database product named "+productname+".");
				}
			}
		}
	}
}
