/*
 * Holds the JNDI names of the topic connection factory and the topic; MOMClient.restart rejects a
 * null factory name.
 */
package com.dralavik.fs.mom;

public abstract class MOMInitParams 
{
	private String factoryName;
	private String topicName;

	public MOMInitParams( String tFactoryName, String tTopicName )
	{
		factoryName = tFactoryName;
		topicName = tTopicName;
	}
	public String getFactoryName()
	{
		return factoryName;
	}
	public String getTopicName()
	{
		return topicName;
	}
}
