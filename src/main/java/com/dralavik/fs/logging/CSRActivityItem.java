/*
 * Builds a CSR log entry whose fields are stored as entries in the inherited map. Unlike the admin
 * item, it passes the caller's DDN, account and bill ID to the base class, still with a processed
 * count of zero. It then adds type "CSR", login ID, comments and activity status. Application is
 * stored only when setApplication is called, so getApplication returns null until then.
 */
package com.dralavik.fs.logging;

import java.util.HashMap;

/**
 * A log item representing a CSR activity.
 */
public class CSRActivityItem extends ActivityItem {
	private final String TYPE = "CSR";

	//===========================================
	// Constructor
	//===========================================
	//Constructor
	public CSRActivityItem(String productCode,
		String activityCode,
		String ddn,
		String loginId,
		String account,
		String billId,
		String activityStatus,
		String flexField1,
		String flexField2,
		String comments,
		String createdBy) {
		super(productCode,
			activityCode,
			ddn,
			account,
			billId,
			0,
			flexField1,
			flexField2,
			createdBy);

		// Runs after the base constructor, so these entries sit beside the shared ones; the login
		// key is the same string the admin item uses.
		setType();
		setLoginId(loginId);
		setComments(comments);
		setActivityStatus(activityStatus);
	}

	//===========================================
	// ILogItem
	//===========================================
	public String toString() {
		// Comments, activity status and application are stored but left out of this text, which
		// starts with a newline and has no trailing one.
		StringBuffer sb = new StringBuffer(RETURN);
		sb.append("CSRActivityItem");
		sb.append(RETURN);
		sb.append(TAB);
		sb.append("Date created: ");
		sb.append(getTimestamp().toString());
		sb.append(RETURN);
		sb.append(TAB);

		sb.append("Activity Code: ");
		sb.append(getActivityCode());
		sb.append(RETURN);
		sb.append(TAB);
		sb.append("Product Code: ");
		sb.append(getProductCode());
		sb.append(RETURN);
		sb.append(TAB);
		sb.append("DDN: ");
		sb.append(getDDN());
		sb.append(RETURN);
		sb.append(TAB);
		sb.append("Account: ");
		sb.append(getAccount());
		sb.append(RETURN);
		sb.append(TAB);
		sb.append("Login ID: ");
		sb.append(getLoginId());
		sb.append(RETURN);
		sb.append(TAB);
		sb.append("Bill ID: ");
		sb.append(getBillID());
		sb.append(RETURN);
		sb.append(TAB);
		sb.append("Processed Count: ");
		sb.append(getProcessedCount());
		sb.append(RETURN);
		sb.append(TAB);
		sb.append("Flex Field 1: ");
		sb.append(getFlexField1());
		sb.append(RETURN);
		sb.append(TAB);
		sb.append("Flex Field 2: ");
		sb.append(getFlexField2());

		return sb.toString();
	}

	public String getLoginId() {
		return (String) get(LOGIN_ID);
	}

	public String getType() {
		return (String) get(TYPE_KEY);
	}

	/**
	 * Returns the item itself, so changes made through the returned map alter this item's fields
	 * directly.
	 */
	public HashMap getProperties() {
		return this;
	}

	//Setters
	public void setLoginId(String loginId) {
		put(LOGIN_ID, loginId);
	}

	/**
	 * Stores the fixed value "CSR" under the "type" key, which getType reads back.
	 */
	public void setType() {
		put(TYPE_KEY, TYPE);
	}

	//CSRActivityItem specific setters and getters
	public String getApplication() {
		return (String) get(APPLICATION);
	}

	public void setApplication(String application) {
		put(APPLICATION, application);
	}

	public String getComments() {
		return (String) get(COMMENTS);
	}

	public void setComments(String comments) {
		put(COMMENTS, comments);
	}

	public String getActivityStatus() {
		return (String) get(ACTIVITY_STATUS);
	}

	/**
	 * Statuses are plain strings, and LoggingConstants holds values such as STARTED and FAILED for
	 * this field.
	 */
	public void setActivityStatus(String activityStatus) {
		put(ACTIVITY_STATUS, activityStatus);
	}

	//===========================================
	// CSRActivityItem properties
	//===========================================
	private final String TYPE_KEY = "type";

	public static final String LOGIN_ID = "login_id";
	public static final String APPLICATION = "application";
	public static final String COMMENTS = "comments";
	public static final String ACTIVITY_STATUS = "activity_status";

	private static final String TAB = "\t";
	private static final String RETURN = "\n";
}
