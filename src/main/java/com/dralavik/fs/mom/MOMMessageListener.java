/*
 * JMS listener that unwraps object messages and hands their payload to the subclass log method. It
 * ignores other message types. A JMSException while reading the object is printed to the debug
 * log, not rethrown.
 */
package com.dralavik.fs.mom;

import com.dralavik.fs.util.DebugStream;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

public abstract class MOMMessageListener implements MessageListener
{
	public void onMessage( Message message )
	{
		if ( message instanceof ObjectMessage ) {
			try {
				Serializable msgObj = ((ObjectMessage)message).getObject();
				log( msgObj );
				msgObj = null;
			}
			catch (JMSException ex) {
				ex.printStackTrace( DebugStream.debugLog() );
			}
		}
	}
	public abstract void log( Serializable object );
}
