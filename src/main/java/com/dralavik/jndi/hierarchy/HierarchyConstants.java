/*
 * Account-related attribute identifiers shared as string constants by implementing classes.
 */
package com.dralavik.jndi.hierarchy;

public interface HierarchyConstants {
	String UID_ATTR = "uid";
	String ACCOUNT_ATTR = "account";
	String ACCOUNT_NUMBER_ATTR = "accountNumber";
	String ACCOUNT_CONTEXT_ATTR = "accountContext";
}
