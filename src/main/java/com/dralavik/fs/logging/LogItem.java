package com.dralavik.fs.logging;

import com.dralavik.fs.logging.cat.ICatalog;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * A class that describes all of the features of a log entry.
 */
public class LogItem implements ILogItem {
	//state extrapolated from the arguments
	private String DDN;
	private String productName;
	private ICatalog msgCatalog;
	private ICatalog resCatalog;
	private MessageType type;
	private DetailLevel detail;
	private String subtype;
	private Serializable[] argv; // arguments for the catalogued message
	private Throwable exception; // exception that triggered this message

	private String convertedMsg; //msg converted into regular text
	/**
	 * Set once when the object is built. getTimestamp and the latency are measured from here.
	 */
	private long timeCreated = System.currentTimeMillis();
	/**
	 * Stays 0 until setLoggedTimestamp is called. Until then getLatency returns 0.
	 */
	private long timeLogged;

	//flags for state storage
	private boolean storeMsgTxt = true;
	private boolean storeResTxt = false;

	//escape hatch properties
	private HashMap properties = new HashMap();

	//string constants
	public static final String TYPE = "MSG";
	private static final String TAB = "\t";
	private static final String COLON = ":";

	/**
	 * Constructor
	 * @param ddn                  in
	 * @param productName          in
	 * @param type                 in
	 * @param msgCatalog           in
	 * @param resCatalog           in
	 * @param argv                 in
	 * @param exception            in
	 */
	public LogItem(String ddn,
		String productName,
		MessageType type,
		ICatalog msgCatalog,
		ICatalog resCatalog,
		java.io.Serializable argv[],
		Throwable exception) {
		// Fills in a null subtype, a detail level of 0 and no converted message.
		this(ddn,
			productName,
			type,
			null,
			new DetailLevel(0),
			msgCatalog,
			resCatalog,
			argv,
			exception,
			null);
	}

	/**
	 * Constructor
	 * @param ddn                  in
	 * @param productName          in
	 * @param type                 in
	 * @param subtype              in
	 * @param detail               in
	 * @param msgCatalog           in
	 * @param resCatalog           in
	 * @param argv                 in
	 * @param exception            in
	 * @param convertedMsg         in
	 */
	public LogItem(String ddn,
		String productName,
		MessageType type,
		String subtype,
		DetailLevel detail,
		ICatalog msgCatalog,
		ICatalog resCatalog,
		java.io.Serializable argv[],
		Throwable exception,
		String convertedMsg) {
		this.DDN = ddn;
		this.productName = productName;
		this.type = type;
		this.subtype = subtype;
		this.detail = detail;
		this.msgCatalog = msgCatalog;
		this.resCatalog = resCatalog;
		// Keeps the caller's array, so later changes to its elements show up in toString.
		this.argv = argv;
		this.exception = exception;
		this.convertedMsg = convertedMsg;
	}

	/******************* ACCESSORS ***********************************/
	public String getDDN() {
		return DDN;
	}

	public String getProductName() {
		return productName;
	}

	public ICatalog getResolutionCatalog() {
		return resCatalog;
	}

	public ICatalog getMessageCatalog() {
		return msgCatalog;
	}

	public boolean getStoreMessageText() {
		return storeMsgTxt;
	}

	public boolean getStoreResolutionText() {
		return storeResTxt;
	}

	/**
	 * Get the message, either as catalog text or as catalog info,
	 * depending on the store message text flag.
	 */
	public String getMessage() {
		String message = null;

		if (msgCatalog != null) {
			if (storeMsgTxt) {
				message = msgCatalog.getItem();
			} else {
				// When the text is not stored, the message is identified as "name:id" instead.
				message = msgCatalog.getName() + COLON + msgCatalog.getId();
			}
		}

		return message;
	}

	/**
	 * Get the message, in regular text.
	 */
	public String getConvertedMessage() {
		return convertedMsg;
	}

	/**
	 * Get the resolution, either as catalog text or as catalog info,
	 * depending on the store message text flag.
	 */
	public String getResolution() {
		String resolution = null;

		if (resCatalog != null) {
			if (storeMsgTxt) {
				resolution = resCatalog.getItem();
			} else {
				resolution =
					resCatalog.getName() + COLON + resCatalog.getId();
			}
		}

		return resolution;
	}

	public java.util.Date getTimestamp() {
		// Returns a new Date on every call, so callers cannot change the stored creation time.
		return new java.util.Date(timeCreated);
	}

	public long getLatency() {
		long latency = 0;

		// Example: created at 1000 and logged at 1250 gives 250. It stays 0 if the item was never
		// logged or the clock went backwards.
		if (timeCreated < timeLogged) {
			latency = timeLogged - timeCreated;
		}

		return latency;
	}

	public MessageType getMessageType() {
		return type;
	}

	public String getMessageSubtype() {
		return subtype;
	}

	public DetailLevel getDetailLevel() {
		return detail;
	}

	public Serializable[] getMessageArgs() {
		return argv;
	}

	/*******************MUTATORS***********************************/
	public void setLoggedTimestamp() {
		this.timeLogged = System.currentTimeMillis();
	}

	public void setMessageCatalog(ICatalog catalog) {
		this.msgCatalog = catalog;
	}

	public void setResolutionCatalog(ICatalog catalog) {
		this.resCatalog = catalog;
	}

	public void setStoreMessageText(boolean state) {
		this.storeMsgTxt = state;
	}

	public void setStoreResolutionText(boolean state) {
		this.storeResTxt = state;
	}

	/*******************UTILITY***********************************/
	public String toString() {
		StringBuffer sb = new StringBuffer("\n");

		sb.append(new java.util.Date(timeCreated).toString());
		sb.append(TAB);
		sb.append(this.DDN);
		sb.append(TAB);
		sb.append(productName);
		sb.append(TAB);
		sb.append(type);
		sb.append(TAB);

		//constructed message
		if (convertedMsg != null) {
			sb.append(TAB);
			sb.append(getConvertedMessage());
		} else {
			//catalog message
			if (msgCatalog != null) {
				sb.append(TAB);
				sb.append(getMessage());
			}

			//arguments
			if (argv != null) {
				for (int i = 0; i < argv.length; i++) {
					// Each argument must be non-null, since toString is called on it directly.
					sb.append(argv[i].toString());
					sb.append(TAB);
				}
			}
		}

		//resolution
		if (resCatalog != null) {
			sb.append(TAB);
			sb.append(getResolution());
		}

		//exception
		if (exception != null) {
			sb.append(TAB);
			sb.append(exception.toString());
		}

		//latency
		sb.append(TAB);
		sb.append("Logging latency: " + getLatency());

		return sb.toString();
	}

	public String getType() {
		return TYPE;
	}

	/**
	 * A separate map, unlike ActivityItem, which returns itself. Entries here are independent of
	 * the fields above.
	 */
	public HashMap getProperties() {
		return properties;
	}
}
