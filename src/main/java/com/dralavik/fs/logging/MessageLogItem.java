package com.dralavik.fs.logging;

import com.dralavik.fs.logging.cat.ICatalog;
import com.dralavik.fs.logging.cat.LogExceptionWrapper;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>
 * The MessageLogItem holds message information in its properties so that it
 * can be persisted and displayed as desired.
 * </p>
 */
public class MessageLogItem extends HashMap implements ILogItem
{

	private boolean storeMsgTxt = true;
	private boolean storeResTxt = false;
	private long timeCreated;
	private ICatalog msgCatalog;
	private ICatalog resCatalog;
	public static final String TYPE = "MSG";
	public static final String DDN = "ddn",
			PRODUCT_NAME = "product_name",
			MSG_CATALOG = "msg_cat",
			RES_CATALOG = "res_cat",
			MSG_TYPE = "msg_type",
			DETAIL_LEVEL = "detail_level",
			MSG_SUBTYPE = "msg_subtype",
			CONVERTED_MSG = "converted_msg",
			TIME_CREATED = "time_created",
			TIME_LOGGED = "time_logged",
			STORE_MSG_TXT = "str_msg_txt",
			STORE_RES_TXT = "str_res_txt";
	private static final String TAB = "\t";
	private static final String COLON = ":";

	/**
	 * <b>When</b>: Call this method when you have used a message catalog to create
	 * the message for the user<br />
	 * <b>Result</b>: A log item is created with the associated parameters passed
	 * in. The log item also has the current time stamp placed in it. <br />
	 * <b>Additional Notes</b>: The converted message is a null. When the log
	 * item goes to the persister, the msgCatalog can be persisted as
	 * <Catalog.getName()>:<Catalog.getId()>
	 *
	 * @param msgCatalog : ICatalog - the associated message catalog along with
	 * its id.
	 * @param resCatalog : ICatalog - same as msgCatalog, except this one points
	 * to resolution catalog
	 */
	public MessageLogItem(String ddn, String product_name, MessageType messageType, ICatalog msgCatalog, ICatalog resCatalog, Serializable[] args, Throwable t)
	{
		this(ddn, product_name, messageType, null, new DetailLevel(0), msgCatalog, resCatalog, args, t, null);
	}

	/**
	 * <b>When</b>: Call this method when you don't have a message catalog. <br />
	 * <b>Result</b>: A log item is created with the associated parameters passed
	 * in. The log item also has the current time stamp placed in it. <br />
	 * <b>Additional Notes</b>: The message catalog used for message id is a null.
	 * When the log item goes to the persister, the message can be persisted as is.
	 *
	 * @param convertedMsg : String - the converted message to be placed in the
	 * log item.
	 */
	public MessageLogItem(String ddn, String product_name, MessageType messageType, String subType, DetailLevel detailLevel, String convertedMsg)
	{
		this(ddn, product_name, messageType, subType, detailLevel, null, null, new Serializable[0], null, convertedMsg);
	}

	/**
	 * <b>Result</b>: A log item is created with the associated parameters passed
	 * in. The log item also has the current time stamp placed in it. <br />
	 * <b>Additional Notes</b>: When the log item goes to the persister, the
	 * msgCatalog can be persisted as <Catalog.getName()>:<Catalog.getId()>
	 *
	 * @param msgCatalog : ICatalog - the associated message catalog along with
	 * its id.
	 * @param resCatalog : ICatalog - same as msgCatalog, except this one points
	 * to resolution catalog
	 */
	public MessageLogItem(String ddn, String product_name, MessageType messageType, String subType, DetailLevel detailLevel, ICatalog msgCatalog, ICatalog resCatalog, Serializable[] args, Throwable t, String convertedMsg)
	{
		super();
		// Set up the message...
		put(DDN, ddn);
		put(PRODUCT_NAME, product_name);
		put(MSG_TYPE, messageType);
		put(MSG_SUBTYPE, subType);
		put(DETAIL_LEVEL, detailLevel);
		setMessageCatalog(msgCatalog);
		setResolutionCatalog(resCatalog);
		put(CONVERTED_MSG, convertedMsg != null ? convertedMsg : getMessage());
		// the exception, with its stack trace and causes, follows the message
		if (t != null)
			put(CONVERTED_MSG, getConvertedMessage() + TAB + LogExceptionWrapper.getStackTrace(t));

		timeCreated = System.currentTimeMillis();
		put(TIME_CREATED, new Long(timeCreated));
	}

	/**
	 *
	 * @return String
	 */
	public String getDDN()
	{
		return ((String) get(DDN));
	}

	/**
	 *
	 * @return String
	 */
	public String getProductName()
	{
		return ((String) get(PRODUCT_NAME));
	}

	/**
	 *
	 * @return ICatalog
	 */
	public ICatalog getResolutionCatalog()
	{
		return ((ICatalog) get(RES_CATALOG));
	}

	public ICatalog getMessageCatalog()
	{
		return ((ICatalog) get(MSG_CATALOG));
	}

	public boolean getStoreMessageText()
	{
		return storeMsgTxt;
	}

	public boolean getStoreResolutionText()
	{
		return storeResTxt;
	}

	public String getMessage()
	{
		String rval = null;

		if (msgCatalog != null)
		{
			if (storeMsgTxt)
				rval = msgCatalog.getItem();
			else
				rval = new StringBuffer().append(msgCatalog.getName()).append(COLON).append(msgCatalog.getId()).toString();
		}

		return rval;
	}

	/**
	 *
	 * @return String
	 */
	public String getConvertedMessage()
	{
		return ((String) get(CONVERTED_MSG));
	}

	/**
	 *
	 * @return String
	 */
	public String getResolution()
	{
		String rval = null;

		if (resCatalog != null)
		{
			if (storeResTxt)
				rval = resCatalog.getItem();
			else
				rval = new StringBuffer().append(resCatalog.getName()).append(COLON).append(resCatalog.getId()).toString();
		}

		return rval;
	}


	/**
	 *
	 * @return Date - timestamp created
	 */
	public Date getTimestamp()
	{
		return new Date(timeCreated);
	}

	public MessageType getMessageType()
	{
		return ((MessageType) get(MSG_TYPE));
	}


	public String getMessageSubtype()
	{
		return ((String) get(MSG_SUBTYPE));
	}

	public DetailLevel getDetailLevel()
	{
		return ((DetailLevel) get(DETAIL_LEVEL));
	}

	public void setMessageCatalog(ICatalog msgCat)
	{
		msgCatalog = msgCat;
		put(MSG_CATALOG, msgCat);
	}

	public void setResolutionCatalog(ICatalog resCat)
	{
		resCatalog = resCat;
		put(RES_CATALOG, resCat);
	}

	/**
	 *
	 * @param val boolean - will reset the flag that decides whether to store
	 * the full text message or to store the message by reference.
	 */
	public void setStoreMessageText(boolean val)
	{
		storeMsgTxt = val;
	}

	/**
	 *
	 * @param val boolean - will reset the flag that decides whether to store
	 * the full text resolution or to store the resolution by reference.
	 */
	public void setStoreResolutionText(boolean val)
	{
		storeResTxt = val;
	}

	public String getType()
	{
		return MessageLogItem.TYPE;
	}

	public HashMap getProperties()
	{
		return this;
	}

	public String toString()
	{
		StringBuffer buffMsg = new StringBuffer("\n");

		buffMsg.append(new Date(timeCreated).toString());
		buffMsg.append(TAB);
		buffMsg.append(getDDN());
		buffMsg.append(TAB);
		buffMsg.append((String) get(PRODUCT_NAME));
		buffMsg.append(TAB);
		buffMsg.append(getMessageType());
		buffMsg.append(TAB);

		if ((String) get(CONVERTED_MSG) != null)
		{
			buffMsg.append(TAB);
			buffMsg.append(getConvertedMessage());
		}
		else
		{
			if (msgCatalog != null)
			{
				buffMsg.append(TAB);
				buffMsg.append(getMessage());
			}
		}

		if (resCatalog != null)
		{
			buffMsg.append(TAB);
			buffMsg.append(getResolution());
		}

		return buffMsg.toString();
	}

}
