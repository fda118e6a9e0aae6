package com.dralavik.fs.sub;

import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.Message;

/**	
 *	This class is a JMS <code>javax.jms.MessageListener</code>
 *	interface implementation that is intended to be sub-classed
 *	by programmers for their specific message handling needs.<br>
 *  <br>
 *	The class declares an abstract method <code>onMessage(java.util.HashMap props)</code>
 *	that is similar in functionality to the <code>javax.jms.MessageListener#onMessage(Message)</code>
 *	method.  The message properties are passed to the <code>onMessage(HashMap)</code>
 *	as a java.util.HashMap instead of <code>javax.jms.Message</code>.<p>
 *
 *	@see javax.jms.MessageListener
 */
public abstract class FSListener implements javax.jms.MessageListener
{
	/**
	 * Read once at class load from the system property; false unless it is set to "true".
	 */
	private static final boolean DEBUG = 
		Boolean.getBoolean("com.dralavik.fs.sub.debug");

	/**
	 *	This method is called when a message is delivered to the subscriber.
	 *	It converts the properties of the <code>javax.jms.Message</code> to a
	 *	<code>java.util.HashMap</code> and passes it to the
	 *	<code>FSListener.onMessage(HashMap props)</code> method.
	 *
	 *	@param msg  the JMS message send to the subscriber
	 */
	public void onMessage(Message msg)
	{
		try {
			// Only the message properties are passed on, never the body. A message with no
			// properties yields an empty map.
			onMessage(messagePropsToHashMap(msg)); 
		}
		catch (javax.jms.JMSException jmse)
		{
			// A failed property read is logged here and the subclass handler is not called for
			// this message. Runtime exceptions from the subclass handler are not caught.
			jmse.printStackTrace(com.dralavik.fs.util.DebugStream.debugLog());
			Throwable nestedException = jmse.getLinkedException ();
			if (nestedException != null)
			{
				nestedException.printStackTrace(com.dralavik.fs.util.DebugStream.debugLog());
			}
		}
	}
	
	/**
	 *  Handles the properties of a received message.
	 *
	 *  @param map  the message properties, keyed by property name
	 */
	public abstract void onMessage(HashMap map);
	
	/**
	 * Copies every property of the message into a new map, keyed by property name.
	 */
	private HashMap messagePropsToHashMap(Message msg)
			throws	javax.jms.JMSException
	{
		// getStringProperty applies the JMS conversion rules, so numeric and boolean properties
		// arrive as their string form. Every map value is a String.
		Enumeration props = msg.getPropertyNames();
		HashMap map = new HashMap();
		String name = null;
		String value = null;
		
		while (props.hasMoreElements())
		{
			name = (String)props.nextElement();
			value = msg.getStringProperty(name);
			map.put(name, value);
		}
		
		return map;
	}
}
