/*
 * Adds a publisher name to the factory and topic names; Publisher uses it in its log messages and
 * toString.
 */
package com.dralavik.fs.pub.params;

import com.dralavik.fs.mom.MOMInitParams;

public class PublisherInitParams extends MOMInitParams
{
	private String publisherName;
	public PublisherInitParams( 
		String tFactoryName, 
		String tTopicName,
		String tPublisherName 
	)
	{
		super( tFactoryName, tTopicName );
		publisherName = tPublisherName;
	}
	public String getPublisherName()
	{
		return publisherName;
	}
}
