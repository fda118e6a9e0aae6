/*
 * Base for JMS topic clients that builds its connection from JNDI names as soon as it is
 * constructed. The constructor stores the parameters and calls restart. restart looks up the
 * connection factory and opens a connection, then calls the subclass init, then commonInit, then
 * the subclass start. commonInit looks up the topic and opens a non-transacted, auto-acknowledge
 * session. Subclasses share the four JMS fields, and exists reports whether all of them are set.
 * stop closes the connection, and finalize calls stop.
 */
package com.dralavik.fs.mom;

import com.dralavik.fs.util.DebugStream;
import com.dralavik.fs.util.NameUtil;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

public abstract class MOMClient implements IMOMClient
{
	//
	// instance stuff
	//
	protected TopicConnectionFactory	topicFactory;
	protected TopicConnection			topicConnection;
	protected TopicSession 				topicSession;
	protected Topic						topic;
	
	protected MOMInitParams				initParams;
	protected MOMStartParams			startParams;
	
	/**
	 * Runs restart before returning, so subclass init and start execute before the subclass
	 * constructor body and its field initializers.
	 */
	protected MOMClient( MOMInitParams initParams, MOMStartParams startParams ) throws MOMInitializationException
	{
		this.initParams		= initParams;
		this.startParams	= startParams;
		restart();
	}
	/**
	 * Needs the topicConnection that restart has already opened. The null-topic exception thrown
	 * here is caught by the generic handler below and rewrapped, with its toString as the new
	 * message.
	 */
	protected void commonInit() throws MOMInitializationException
	{
		try {
			if ( DEBUG ) {
				System.out.println("MOMClient.commonInit() - topicName: "+initParams.getTopicName());
			}
			MOMClient.this.topic = (Topic) NameUtil.jndi_lookup(initParams.getTopicName());
			if ( MOMClient.this.topic == null )
				throw new MOMInitializationException( "topicName is not specified." );

			if ( DEBUG ) {
				System.out.println("MOMClient.commonInit() - topic: "+MOMClient.this.topic.toString());
			}

			MOMClient.this.topicSession = MOMClient.this.topicConnection.createTopicSession( 
			false,
			Session.AUTO_ACKNOWLEDGE );
		}
		catch (JMSException ex) {
			ex.printStackTrace( DebugStream.debugLog() );
			throw new MOMInitializationException( ex.toString() );
		}
		catch (Exception ex) {
			ex.printStackTrace( DebugStream.debugLog() );
			throw new MOMInitializationException( ex.toString() );
		}
	}
	public abstract void	init( MOMInitParams initParams ) throws MOMInitializationException;
	public abstract void	start( MOMStartParams startParams ) throws MOMInitializationException;
	protected void finalize()
	{
		stop();
	}
	/**
	 * The finally block clears the connection even when close fails, so exists turns false
	 * afterwards. The topic, session and factory stay set.
	 */
	public void stop()
	{
		if ( exists() ) {
			try {
				MOMClient.this.topicConnection.close();
			} 
			catch ( javax.jms.JMSException ex ) {
				if ( DEBUG ) {
					ex.printStackTrace( DebugStream.debugLog() );
				}
			} finally {
				MOMClient.this.topicConnection = null;
			}
		}
	}
	protected void restart() throws MOMInitializationException
	{
		if ( exists() ) {
			stop();
		}

		try {
			String factoryName = this.initParams.getFactoryName();
			if ( factoryName == null ) {
				throw new MOMInitializationException( "factory name is not specified." );
			}

			MOMClient.this.topicFactory = (TopicConnectionFactory) 
				NameUtil.jndi_lookup(factoryName);

			if ( MOMClient.this.topicFactory == null ) {
				throw new MOMInitializationException( "topicFactory is not specified." );
			}

			try { 
				MOMClient.this.topicConnection = MOMClient.this.topicFactory.createTopicConnection();
			} catch ( javax.jms.JMSException ex ) {
				ex.printStackTrace( DebugStream.debugLog() );
				throw new MOMInitializationException( ex.toString() );
			}
			
			// commonInit must come after the connection is created and before start. Start
			// implementations such as Publisher's act only when exists sees the topic and session.
			init( this.initParams );
			commonInit();
			start( this.startParams );

		} catch (javax.naming.CommunicationException ex) {
			throw new MOMInitializationException( ex.toString() );
		}

	}
	public boolean exists()
	{
		return ( MOMClient.this.topic != null ) 
			&& ( MOMClient.this.topicSession != null ) 
			&& ( MOMClient.this.topicConnection != null ) 
			&& ( MOMClient.this.topicFactory != null  );
	}
	private static final boolean DEBUG = Boolean.getBoolean("com.dralavik.fs.mom.debug");
}
