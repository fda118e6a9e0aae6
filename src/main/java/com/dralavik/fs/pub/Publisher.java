/*
 * Publishes items as body-less JMS messages on a topic that MOMClient sets up. Construction
 * triggers the base restart, which calls the empty init and then start; start creates the topic
 * publisher and starts the connection. publish builds a message from the session and copies the
 * item's non-null properties as strings. It then sets the item's type as JMSType and sends the
 * message, synchronizing on the shared session and publisher. Publishing failures are logged and
 * swallowed.
 */
package com.dralavik.fs.pub;

import com.dralavik.fs.mom.MOMClient;
import com.dralavik.fs.mom.MOMInitParams;
import com.dralavik.fs.mom.MOMInitializationException;
import com.dralavik.fs.mom.MOMStartParams;
import com.dralavik.fs.pub.params.PublisherInitParams;
import com.dralavik.fs.pub.params.PublisherStartParams;
import com.dralavik.fs.util.DebugStream;
import com.dralavik.fs.util.NameUtil;

import java.util.HashMap;
import java.util.Iterator;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicPublisher;

public class Publisher extends MOMClient
{
	private TopicPublisher pubTopicPublisher;

	/**
	 * Reads the three names from NameUtil.lookup under the prefix. For prefix "pubs/a" the keys
	 * are "pubs/a/factoryName", "pubs/a/topicName" and "pubs/a/publisherName".
	 */
	protected Publisher( String bindingPrefix ) throws MOMInitializationException
	{
		super(
			new PublisherInitParams(
				NameUtil.lookup( bindingPrefix+"/factoryName" ), 
				NameUtil.lookup( bindingPrefix+"/topicName" ), 
				NameUtil.lookup( bindingPrefix+"/publisherName" )), 
			new PublisherStartParams() 
		);
	}
	public Publisher( String tFactoryName, String tTopicName, String tPublisherName)
		throws MOMInitializationException
	{
		super(
			new PublisherInitParams( tFactoryName, tTopicName, tPublisherName ), 
			new PublisherStartParams() 
		);
	}
	public void	init( MOMInitParams initParams ) throws MOMInitializationException
	{
	}
	/**
	 * If exists is false, nothing is created and no exception is thrown.
	 */
	public void	start( MOMStartParams startParams ) throws MOMInitializationException
	{
		if ( exists() ) {
			try {
				this.pubTopicPublisher = this.topicSession.createPublisher( this.topic );
				if (DEBUG) {
					int deliveryMode = this.pubTopicPublisher.getDeliveryMode(); 
					System.out.println("Publisher deliver mode is "+(deliveryMode == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT"));
				}
				this.topicConnection.start();
			}
			catch (JMSException ex) {
				ex.printStackTrace( DebugStream.debugLog() );
				throw new MOMInitializationException( ex.toString() );
			}
		}
	}
	public String toString()
	{
		return getPublisherName();
	}
	/**
	 * Only JMSException is caught; other runtime exceptions, such as one from a null item, reach
	 * the caller.
	 */
	public void publish( IItem item ) 
	{
		Message bytesMessage	= null;
		byte[] data 				= null;

		try
		{	
			// get refs to server objects
			Message bmessage = null;
			synchronized( this.topicSession )
			{
				bmessage = this.topicSession.createMessage();
			}
				
			// copy the item's properties into the message
			if ( !item.getProperties().isEmpty() ) {
				setProperties( bmessage, item.getProperties() );
			}

			bmessage.setJMSType( item.getType() );
			synchronized( this.pubTopicPublisher )
			{
				this.pubTopicPublisher.publish( bmessage );
			}

			if (DEBUG) {
				System.out.println("\tmessage ==> "+item.toString());
			}
		}
		catch( JMSException ex )
		{
			DebugStream.debugLog().println(
				getPublisherName() +
				": Unable to publish JMS message, please check JMS server status."
        	);
			if (DEBUG) {
				ex.printStackTrace( DebugStream.debugLog() );
			}
		}
		finally
		{
			bytesMessage = null;
			data = null;
		}
	}
	private void setProperties( Message message, HashMap props )
		throws JMSException
	{
		// Keys and values are converted with toString, and entries with null values are skipped. A
		// key 5 mapped to 3.2 becomes the string property "5" = "3.2".
		for ( Iterator i = props.keySet().iterator(); i.hasNext(); ) {
			Object key = i.next();
			if ( props.get( key ) != null ) {
				message.setStringProperty( key.toString(), props.get( key ).toString() );
			}
		}
	}
	/**
	 * The cast holds because both constructors pass a PublisherInitParams.
	 */
	public String getPublisherName()
	{
		return ((PublisherInitParams)initParams).getPublisherName();
	}
	private static final boolean DEBUG = Boolean.getBoolean("com.dralavik.fs.pub.debug");
}
