/*
 * Names shared across the package: attribute names expected in stored documents, the system
 * property giving the install root, and the directory names that make up a collection path.
 */
package com.dralavik.xml.xs;

public interface XSConstants {

	// PENDING configuration file	
	
	public static final String PRIMARY_KEY                   = "edx-primary-key";
	/**
	 * Used both as the index walked by every XSCommand query and as the attribute that
	 * getEmailList reads.
	 */
	public static final String PRIMARY_DOCID                 = "edx-doc-id";
	public static final String DOCDATE                       = "edx-doc-date";
	public static final String SUMMARY                       = "edx-summary";
	public static final String DOCUMENT_ROOT                 = "edx-document-root";
	public static final String SUB_ACCOUNT_ID                = "edx-subdoc-id";
	public static final String SUB_ACCOUNT_KEY               = "edx-subdoc-key";
	public static final String SUB_ACCOUNT_SUMMARY           = "edx-subdoc-summary";

	/**
	 * Property name read with System.getProperty; STORE and XS are fixed path segments below it.
	 */
	public static final String EDX_HOME                      = "edx.home";
	public static final String STORE                         = "Store";
	public static final String XS                            = "xs";
}
