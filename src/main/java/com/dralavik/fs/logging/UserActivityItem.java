/*
 * Records one user activity as key/value entries in the HashMap that ActivityItem is built on. The
 * constructor hands the shared fields to the superclass, then stores a fixed type tag, the login
 * ID and the application under this class's own keys. The getters read those entries back by cast.
 */
package com.dralavik.fs.logging;

import java.util.HashMap;

public class UserActivityItem extends ActivityItem {

	public UserActivityItem(String ddn,
                                String product,
                                String activity,
                                String application,
                                String loginID,
                                String account,
                                String billID,
                                int processedCount,
                                String flexField1,
                                String flexField2,
                                String description
                                ) {
		// The superclass takes product, activity and ddn in a different order from this
		// constructor, which takes ddn first, so keep that mapping when changing parameters.
		super(product,activity,ddn, account,billID,processedCount,flexField1,flexField2,description);

		// Stores "USER" under the same "type" key where SystemActivityItem stores "SYS", which
		// tells the two kinds apart.
		setType();
		setLoginId(loginID);
		setApplication(application);
	}

	private final static String TYPE = "USER";
	private final static String TYPE_KEY = "type";

	private final static String TAB = "\t", RETURN = "\n";

	/**
	 * Produces a debug statement for the Activity item, excluding the cause.
	 * @return The debug statement for this activity.
	 */
	public String toString() {
		StringBuffer s = new StringBuffer(RETURN);

		s.append("UserActivityItem").append(RETURN);
		// Adds a blank line between the class name and the fields.
		s.append(RETURN);
		s.append(TAB).append("Date created: ").append(getTimestamp().toString()).append(RETURN);
		s.append(TAB).append("Activity Code: ").append(getActivityCode()).append(RETURN);
		s.append(TAB).append("Product Code: ").append(getProductCode()).append(RETURN);
		s.append(TAB).append("DDN: ").append(getDDN()).append(RETURN);
		s.append(TAB).append("Account: ").append(getAccount()).append(RETURN);
		s.append(TAB).append("Login ID: ").append(getLoginId()).append(RETURN);
		s.append(TAB).append("Bill ID: ").append(getBillID()).append(RETURN);
		s.append(TAB).append("Processed Count: ").append(getProcessedCount()).append(RETURN);
		s.append(TAB).append("Flex Field 1: ").append(getFlexField1()).append(RETURN);
                s.append(TAB).append("Flex Field 2: ").append(getFlexField2());

		return s.toString();
	}

	public final static String LOGIN_ID = "login_id";

	/**
	 * Returns null when no login ID was stored under the key.
	 */
	public String getLoginId() {
		return ((String)get(LOGIN_ID));
	}

	public String getType() {
		return ((String)get(TYPE_KEY));
	}

	/**
	 * Returns the item itself rather than a copy, so changes made through the returned map change
	 * this item.
	 */
	public HashMap getProperties() {
		return this;
	}

	public void setLoginId(String loginId) {
		put(LOGIN_ID, loginId);
	}

	public void setType() {
		put(TYPE_KEY, TYPE);
	}

	public String getApplication() {
		return ((String)get(APPLICATION));
	}

	public void setApplication(String a) {
		put(APPLICATION, a);
	}

	public final static String APPLICATION = "application";
}
