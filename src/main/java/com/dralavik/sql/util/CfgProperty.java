/*
 * Holds the SQL utility settings, read once from system properties when the class initialises and
 * falling back to the DEF_ values. The results are static finals, so changing a property later has
 * no effect.
 */
package com.dralavik.sql.util;

public final class CfgProperty
{
	public static final String DEBUG_KEY = "com.dralavik.sql.util.debug";
	public static final String BATCH_SIZE_KEY = "sql.batch.size";
	public static final String FETCH_TIMEOUT_KEY = "sql.fetch.timeout";
	public static final String DB_TIMEOUT_KEY = "sql.db.timeout";
	/**
	 * Integer.getInteger returns these defaults when the property is missing or cannot be decoded
	 * as an integer. The timeouts are milliseconds: 10000 is 10 seconds and 600000 is 10 minutes.
	 */
	public static final int DEF_BATCH_SIZE = 50;
	public static final int DEF_FETCH_TIMEOUT = 10000;
	public static final int DEF_DB_TIMEOUT = 600000;
	
	//////////////////////////////////////////////////////////////////
	// Set by system property
	//////////////////////////////////////////////////////////////////

	// system property - com.dralavik.sql.util.debug=[true|false]
	public static final boolean DEBUG = Boolean.getBoolean(DEBUG_KEY);
	// system property - sql.batch.size=[0 to MAXINT]
	public static final int BATCH_SIZE = Integer.getInteger(BATCH_SIZE_KEY, DEF_BATCH_SIZE).intValue();
	// system property - sql.fetch.timeout=[millisecs]
	public static final int FETCH_TIMEOUT = Integer.getInteger(FETCH_TIMEOUT_KEY, DEF_FETCH_TIMEOUT).intValue();
	// system property - sql.db.timeout=[millisecs]
	public static final int DB_TIMEOUT = Integer.getInteger(DB_TIMEOUT_KEY, DEF_DB_TIMEOUT).intValue();
}
