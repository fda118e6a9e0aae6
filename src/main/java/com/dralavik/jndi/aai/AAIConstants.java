/*
 * Attribute identifiers, environment keys and the MM-dd-yyyy date pattern shared by the account
 * code.
 */
package com.dralavik.jndi.aai;

public interface AAIConstants
{
	public static final String ASSIGNED_CTX = "assigned_ctx";
	public static final String REGISTERED_CTX = "registered_ctx";
	public static final String STATUS = "status";
	public static final String COST_CENTER = "costCenter";
	public static final String HISTORY = "HISTORY";
	public static final String INDEX_FIELDS = "INDEX_FIELDS";
	public static final String DATE_FROM = "DATE_FROM";
	public static final String DATE_TO = "DATE_TO";
	public static final String ORGANIZATION = "ORGANIZATION";
	/**
	 * Used both to parse status values on update and to format timestamps returned by searches.
	 */
	public static final String DATE_FORMAT = "MM-dd-yyyy";
	public static final String DDN = "DDN";
	public static final String DOCID = "docId";
}
