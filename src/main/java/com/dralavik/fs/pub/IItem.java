/*
 * Publishable item whose type becomes JMSType and whose properties become message properties.
 */
package com.dralavik.fs.pub;

import java.io.Serializable;
import java.util.HashMap;

public interface IItem extends Serializable
{
	public String 	getType();
	public HashMap  getProperties();
}
