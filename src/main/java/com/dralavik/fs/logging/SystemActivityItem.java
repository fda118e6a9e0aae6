package com.dralavik.fs.logging;

import java.util.Date;
import java.util.HashMap;

public class SystemActivityItem extends ActivityItem {

	/**
	 * Constructs a new instance of the SystemActivityItem class for the specified
	 * product and activity.
	 * @param product The product for which the activity is being recorded.
	 * @param activity The activity which is being recorded.
	 * @param batchID The batch identifier.
	 * @param account The account being processed.
         * @param billID The specific bill being processed.
	 * @param processedCount The number of this cumulative unit of work.
	 * @param startTime The date and time this activity has started.
	 * @param endTime The date and time this activity has ended.
	 * @param flexField1 The extra field for extra information.
         * @param flexField2 The extra field for extra information.
	 * @param status The status of this activity (e.g. activity status, job status)
	 */
	public SystemActivityItem(
		String ddn,
		String product,
		String activity,
		int batchID,
		String account,
		String billID,
		int processedCount,
		String status,
		String flexField1,
                String flexField2,
		long startTime,
		long endTime,
                String description) {

            // The superclass takes product and activity before ddn, which is a different order
            // from this constructor's parameters. Keep them matched when editing.
            super(product,activity,ddn,account,billID,processedCount,flexField1,flexField2,description);

         	// Stores "SYS" under the shared "type" key, so readers of the map can tell system
         	// items from user items.
         	setType();
		setBatchId(batchID);
		setActivityStatus(status);
		setStartTime(startTime);
		setEndTime(endTime);
	}

	/**
	 * Reads the map, so it returns whatever was last put under "type".
	 */
	public String getType() {
		return (String)get(TYPE_KEY);
	}

	private final static String TYPE = "SYS";

	public void setType() {
		put(TYPE_KEY, TYPE);
	}

	private final static String TYPE_KEY = "type";

	public int getBatchId() {
		// Unboxing throws NullPointerException if the entry was removed, and ClassCastException if
		// a non-Integer was put through the map.
		return (Integer)get(BATCH_ID);
	}

	public void setBatchId(int batchID) {
		put(BATCH_ID, new Integer(batchID));
	}

	public final static String BATCH_ID="batch_id";

	public String getActivityStatus() {
		return (String)get(ACTIVITY_STATUS);
	}

	public void setActivityStatus(String s) {
		put(ACTIVITY_STATUS,s);
	}

	public final static String ACTIVITY_STATUS = "activity_status";

	public long getStartTime() {
                // Same unboxing rule as getBatchId. The stored value is epoch milliseconds.
                return ((Long)get(START_TIME));
	}

	public void setStartTime(long t) {
		put(START_TIME, new Long(t));
	}

	public final static String START_TIME = "start_time";

	public long getEndTime() {
                return ((Long)get(END_TIME));
	}

	public void setEndTime(long t) {
                put(END_TIME, new Long(t));
	}

	public final static String END_TIME = "end_time";

	private final static String TAB = "\t", RETURN = "\n";

	/**
	 * Produces a debug statement for the Activity item, excluding the cause.
	 * @return The debug statement for this activity.
	 */
	public String toString() {
		// Output starts with a newline and ends without one.
		StringBuffer s = new StringBuffer(RETURN);

		s.append("SystemActivityItem").append(RETURN);
		s.append(TAB).append("Date created: ").append(getTimestamp().toString()).append(RETURN);
		s.append(TAB).append("Activity Code: ").append(getActivityCode()).append(RETURN);
		s.append(TAB).append("Product Code: ").append(getProductCode()).append(RETURN);
		s.append(TAB).append("DDN: ").append(getDDN()).append(RETURN);
		s.append(TAB).append("Account: ").append(getAccount()).append(RETURN);
		s.append(TAB).append("Start Time: ").append(new Date(getStartTime())).append(RETURN);
		s.append(TAB).append("End Time: ").append(new Date(getEndTime())).append(RETURN);
		s.append(TAB).append("Batch ID: ").append(getBatchId()).append(RETURN);
		s.append(TAB).append("Bill ID: ").append(getBillID()).append(RETURN);
		s.append(TAB).append("Processed Count: ").append(getProcessedCount()).append(RETURN);
		s.append(TAB).append("Activity Status: ").append(getActivityStatus()).append(RETURN);
		s.append(TAB).append("Flex Field 1: ").append(getFlexField1()).append(RETURN);
                s.append(TAB).append("Flex Field 2: ").append(getFlexField2());

		return s.toString();
	}

	public String getActivityCode() {
		return ((String)get("activity_code"));
	}

        public HashMap getProperties() {
		return this;
	}
}
