/*
 * Builds an administrative log entry whose fields are stored as entries in the inherited map,
 * keyed by the string constants. The constructor gives the base class empty strings for DDN,
 * account and bill ID and a processed count of zero. It then adds a type of "ADM" and the login ID
 * as extra entries. toString reads the entries back through the getters into newline-separated,
 * tab-indented text.
 */
package com.dralavik.fs.logging;

/**
 * A log item representing an administrative activity.
 */
public class AdminActivityItem extends ActivityItem {
	public final String TYPE = "ADM";

	//===========================================
	// Constructors
	//===========================================
	//fully qualified constructor
	public AdminActivityItem(String productCode,
		String activityCode,
		String loginId,
		String flexField1,
		String flexField2,
		String createdBy) {
		// The base constructor stamps the creation time, so getTimestamp in toString is non-null
		// for every item built here.
		super(productCode,
			activityCode,
			new java.lang.String(),
			new java.lang.String(),
			new java.lang.String(),
			0,
			flexField1,
			flexField2,
			createdBy);
		setType();
		setLoginId(loginId);
	}

	//===========================================
	// Admin-specific methods
	//===========================================
	//Getters
	public String getLoginId() {
		return (String) get(LOGIN_ID);
	}

	//Setters
	public void setLoginId(String loginId) {
		put(LOGIN_ID, loginId);
	}

	//===========================================
	// Implementation of ILogItem methods
	//===========================================
	public String getType() {
		return (String) get(TYPE_KEY);
	}

	public void setType() {
		put(TYPE_KEY, TYPE);
	}

	public String toString() {
		// The text opens with a newline and ends after the second flex field with no trailing
		// newline; account and bill ID are not printed.
		StringBuffer sb = new StringBuffer(RETURN);
		sb.append("AdminActivityItem");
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
		sb.append("LoginId: ");
		sb.append(getLoginId());
		sb.append(RETURN);
		sb.append(TAB);
		sb.append("DDN: ");
		sb.append(getDDN());
		sb.append(RETURN);
		sb.append(TAB);
		sb.append("Processed Count: ");
		// Unboxes the Integer the base constructor stored, which is zero unless setProcessedCount
		// changed it.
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

	private final String TYPE_KEY = "type";
	public static final String LOGIN_ID = "login_id";
	private static final String TAB = "\t";
	private static final String RETURN = "\n";
}
