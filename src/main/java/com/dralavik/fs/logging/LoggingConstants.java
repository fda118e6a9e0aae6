package com.dralavik.fs.logging;

/**
 * This class contains constants for activity log items.  When sending
 * an activity log item to the server, the activity statuses should use
 * the corresponding constants, i.e. ACTIVITY_STARTED indicates that an
 * activity has started.  The product constants name the application
 * that produced the activity.
 */

public class LoggingConstants {

	/**
	 * Values for an activity status. Consumers compare these strings, so changing one changes what
	 * is recorded.
	 */
	public static final String ACTIVITY_STARTED = "STARTED";
	public static final String ACTIVITY_COMPLETED = "COMPLETED";
	public static final String ACTIVITY_PENDING = "PENDING";
	public static final String ACTIVITY_FAILED = "FAILED";

	/**
	 * Product codes. The stored value can differ from the constant name, so compare against the
	 * value.
	 */
	public static final String EADIRECT = "ESTATEMENT";
	public static final String EAPAY = "PAYMENT";
	public static final String EASERVICE = "CSR MANAGER";
	public static final String EAMARKET = "EAMARKET";

}
