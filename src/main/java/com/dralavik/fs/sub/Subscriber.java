package com.dralavik.fs.sub;

import com.dralavik.fs.mom.MOMInitializationException;
import com.dralavik.fs.sub.params.SubscriberInitParams;
import com.dralavik.fs.sub.params.SubscriberStartParams;
import com.dralavik.fs.util.DebugStream;

/**
 *	Instantiation of this class will create and start a
 *	Durable Topic Subscriber according to the following:<br>
 *	<br>
 *	<ul>
 *		<li>The program checks to ensure that the MOM connection exists.</li>
 *		<li>Ensures that subscriber name and message selector are present and specified.</li>
 *		<li>The client ID for the JMS connection is set to the
 *			subscriber name.</li>
 *		<li>Message processing is asynchronous and by way of listeners.
 *			The listener class named in the start parameters must extend the
 *			<code>FSListener</code> class.  Different subscribers can use different listener.</li>
 *	</ul><br>
 *	<ul>
 *	<li>Closing the subscriber also unsubscribes its durable subscription.</li>
 *	</ul>
 *
 *	@see com.dralavik.fs.mom.MOMClient
 *	@see com.dralavik.fs.mom.MOMInitParams
 *	@see com.dralavik.fs.mom.MOMStartParams
 *	@see com.dralavik.fs.sub.params.SubscriberInitParams
 *	@see com.dralavik.fs.sub.params.SubscriberStartParams
 */
public class Subscriber extends com.dralavik.fs.mom.MOMClient
			implements	javax.jms.ExceptionListener
{
	private static final boolean DEBUG = 
		Boolean.getBoolean("com.dralavik.fs.sub.debug");
	
	private static final String	NO_SUBSCRIBER_NAME		= 
		"No subscriber name was specified. ";
	private static final String	NO_MESSAGE_SELECTOR		=
		"No messages selector was specified. ";
	private static final String	NO_SUBSCRIBER			= 
		"Unable to create subscriber. ";
	private static final String	NO_LISTENER				= 
		"Unable to create listener: ";
	private static final String	NO_LISTENER_CLASS		= 
		"Unable to access listener class: ";
	private javax.jms.TopicSubscriber		topicSubscriber;
	private FSListener		topicListener;
	private String			subscriberName;
	private String			messageSelector;
	
	/**
	 *	The constructor will create a fully initialized and started subscriber.
	 *	See class documentation for other details.
	 *
	 *	@param		initParams		initialization parameters
	 *	@param		startParams		starting parameters
	 *	@see		com.dralavik.fs.mom.MOMClient
	 *	@see		com.dralavik.fs.mom.MOMInitParams
	 *	@see		com.dralavik.fs.mom.MOMStartParams
	 *	@see		com.dralavik.fs.sub.params.SubscriberInitParams
	 *	@see		com.dralavik.fs.sub.params.SubscriberStartParams
	 */
	public Subscriber(	SubscriberInitParams	initParams,
						SubscriberStartParams	startParams)
			throws	com.dralavik.fs.mom.MOMInitializationException
	{
		super(initParams, startParams);
	}

	/*
	 * reads and validates the subscriber name and message selector,
	 * then sets the connection's client ID to the subscriber name
	 */
	public void init(com.dralavik.fs.mom.MOMInitParams params)
			throws	com.dralavik.fs.mom.MOMInitializationException
	{
		// A null or empty subscriber name is rejected here, before the connection is touched.
		subscriberName = 
				((SubscriberInitParams)params).getSubscriberName();
		if (subscriberName == null)
			throw new	com.dralavik.fs.mom.MOMInitializationException(
							NO_SUBSCRIBER_NAME);
		if (subscriberName.length() == 0)
			throw new	com.dralavik.fs.mom.MOMInitializationException(
							NO_SUBSCRIBER_NAME);
		messageSelector = 
				((SubscriberInitParams)params).getMessageSelector();
		if (messageSelector == null)
			throw new	com.dralavik.fs.mom.MOMInitializationException(
							NO_MESSAGE_SELECTOR);
		if (messageSelector.length() == 0)
			throw new	com.dralavik.fs.mom.MOMInitializationException(
							NO_MESSAGE_SELECTOR);
		
		try {
			// JMS allows the client ID to be set only before the connection is used. A durable
			// subscription is identified by client ID plus subscription name, so it must be set
			// here, before start creates the subscriber.
			topicConnection.setClientID(subscriberName);
		}
		catch	(javax.jms.JMSException jmse)
		{
			jmse.printStackTrace(com.dralavik.fs.util.DebugStream.debugLog());
			throw new	com.dralavik.fs.mom.MOMInitializationException(
							jmse.toString());
		}
	}

	/*
	 * creates the durable subscriber, attaches the listener
	 * and starts the connection
	 */
	public void start(com.dralavik.fs.mom.MOMStartParams params)
				throws com.dralavik.fs.mom.MOMInitializationException
	{
		String	listenerClass = null;		// good to have for logging info
		
		// When exists() is false, nothing is created and no exception is thrown.
		if (exists())
		try {
			javax.jms.Connection conn = (javax.jms.Connection)topicConnection;
			// The connection is stopped so that no message is delivered before the listener is
			// attached. It is restarted at the end of this block.
			conn.stop();
			
			if (DEBUG)
				System.out.println("topic = "
						+ (topic == null ? "NULL" : topic.toString()));
			if (DEBUG)
				System.out.println("messageSelector = "
						+ (messageSelector == null? "NULL" : messageSelector));
			if (DEBUG)
				System.out.println("subscriberName = "
						+ (subscriberName == null? "NULL" : subscriberName));
				
			// noLocal is true, so messages published on this same connection are not delivered to
			// this subscriber.
			topicSubscriber = topicSession.createDurableSubscriber(
						topic, subscriberName, messageSelector, true);
			if (DEBUG)
				System.out.println("topicSession.createDurableSubscriber() done.");
			
			listenerClass = 
				((SubscriberStartParams)params).getListenerClassName();
			// The listener class needs a public no-arg constructor and must extend FSListener. A
			// failed cast or a null class name falls through to the Throwable catch below.
			topicListener = (FSListener)Class.forName(listenerClass).newInstance();
			if (DEBUG)
				System.out.println("topicListener instantiated.");
			
			topicSubscriber.setMessageListener(topicListener);
			if (DEBUG)
				System.out.println("topicSubscriber.setMessageListener() done.");
				
			// Connection failures are routed to onException, which runs the reconnect loop.
			conn.setExceptionListener(this);
			if (DEBUG)
				System.out.println("topicConnection.setExceptionListener() done.");
				
			conn.start();
		}
		catch (javax.jms.JMSException jmse)
		{
			jmse.printStackTrace();
			jmse.printStackTrace(com.dralavik.fs.util.DebugStream.debugLog());
			throw new	com.dralavik.fs.mom.MOMInitializationException(
							NO_SUBSCRIBER);
		}
		catch (java.lang.ClassNotFoundException cnfe)
		{
			cnfe.printStackTrace(com.dralavik.fs.util.DebugStream.debugLog());
			throw new	com.dralavik.fs.mom.MOMInitializationException(
							NO_LISTENER + listenerClass);
		}
		catch (java.lang.IllegalAccessException iae)
		{
			iae.printStackTrace(com.dralavik.fs.util.DebugStream.debugLog());
			throw new	com.dralavik.fs.mom.MOMInitializationException(
							NO_LISTENER_CLASS + listenerClass);
		}
		catch (java.lang.InstantiationException ie)
		{
			ie.printStackTrace(com.dralavik.fs.util.DebugStream.debugLog());
			throw new	com.dralavik.fs.mom.MOMInitializationException(
							NO_LISTENER + listenerClass);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			t.printStackTrace(com.dralavik.fs.util.DebugStream.debugLog());
			throw new	com.dralavik.fs.mom.MOMInitializationException(
							"Unexpected error or exception.");
		}
			
		if (DEBUG)
		{
			System.out.println("Subscriber started: " + subscriberName);
			System.out.println("\tmessage selector: " + messageSelector);
			System.out.println("\tListener class: " + listenerClass);
		}
	}
	
	/**
	 *	This method will 'stop' the Subscriber: it closes the
	 *	subscriber, removing its durable subscription, and then
	 *	stops the underlying MOM client.
	 */
	public void stop()
	{
		// close must run first. JMS requires the subscriber to be closed before unsubscribe, and
		// the session must still be open for the call.
		this.close();
		super.stop();
		if (DEBUG)
			System.out.println("Subscriber stopped: " + subscriberName);
	}

	/**
	 *	This method unsubscribes the durable subscription and
	 *	closes the topic subscriber.  JMS errors are ignored.
	 */
	public void close()
	{
		if (exists())
		{
			try {
				topicSubscriber.close();
				// If close() throws, this call is skipped and the durable subscription remains.
				topicSession.unsubscribe(subscriberName);
			}
			catch (javax.jms.JMSException jmse)
			{
			}
		}
	}
	
	public void onException (javax.jms.JMSException jmse)
	{
		handleException(jmse);
	}
	
	private void handleException (javax.jms.JMSException jmse)
	{
		stop();
		// Clearing the connection makes the loop below run at least once. It exits only once
		// restart() leaves topicConnection non-null.
		topicConnection = null;

		DebugStream.debugLog().println(subscriberName +": Connection to JMS server lost, attempting to re-start.");
		
		// Retries every 10 seconds with no limit. This blocks the thread that delivered the
		// exception until the reconnect succeeds. An interrupt does not end the loop.
		while (topicConnection == null)
		{
			try {
				Thread.sleep(10000); // sleep for 10 secs
				restart ();
			}
			catch (InterruptedException ie) {}
			catch (MOMInitializationException momie)
			{
				DebugStream.debugLog().println("JMS server still unavailable.  Trying again.");
			}
		}
	}
	
}
