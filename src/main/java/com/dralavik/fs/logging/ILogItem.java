package com.dralavik.fs.logging;

import com.dralavik.fs.pub.IItem;

import java.util.Date;

/**
 * An interface for a item that is logged to the server platform.
 */
public interface ILogItem extends IItem {
	/**
	 * Get the time stamp for when this log item was created.
	 * Note: this value will differ from the value when it was posted to
	 * the server.
	 * @return    the time this log item was created
	 */
	public Date getTimestamp();

	/**
	 * Gets the string representation for this log item.
	 *
	 * @return string representation of this log item
	 */
	public String toString();
}
