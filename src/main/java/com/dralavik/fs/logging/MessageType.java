package com.dralavik.fs.logging;

import com.dralavik.fs.util.StringParam;

/**
 * MessageType is an extension of com.dralavik.fs.util.StringParam and is used to
 * set the type of message for the inner logging classes.
 */
public final class MessageType extends StringParam
{
	private static final String _TRACE = "TRACE";
	private static final String _INFORMATION = "INFORMATION";
	private static final String _WARNING = "WARNING";
	private static final String _ERROR = "ERROR";
	private static final String _ACTIVITY = "ACTIVITY";

	/**
	 * The trace message type; a detail level applies to it
	 */
	public static final MessageType TRACE = new MessageType(_TRACE);

	/**
	 * The information message type; a detail level applies to it
	 */
	public static final MessageType INFORMATION = new MessageType(_INFORMATION);

	/**
	 * The warning message type
	 */
	public static final MessageType WARNING = new MessageType(_WARNING);

	/**
	 * The error message type
	 */
	public static final MessageType ERROR = new MessageType(_ERROR);

	/**
	 * The activity message type
	 */
	public static final MessageType ACTIVITY = new MessageType(_ACTIVITY);

	/**
	 * If the message type is trace or information, then the detail level applies.
	 *
	 * @param mt MessageType
	 * @return boolean indicating whether the message type applies against a
	 * detail level
	 */
	public static boolean detailLevelApplicable(MessageType mt)
	{
		// Only TRACE and INFORMATION are filtered by detail level. A null argument throws
		// NullPointerException.
		return (mt.equals(MessageType.TRACE) || mt.equals(MessageType.INFORMATION));
	}

	/**
	 * Public, so types beyond the five constants can be created.
	 */
	public MessageType(String type)
	{
		super(type);
	}
}
