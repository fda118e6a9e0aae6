package com.dralavik.fs.sub;

import com.dralavik.fs.sub.params.SubscriberInitParams;
import com.dralavik.fs.sub.params.SubscriberStartParams;

import org.apache.activemq.broker.BrokerService;

/**
 *	Starts the consumer side of the messaging: the JMS broker that the
 *	publishers of this machine reach, then one Subscriber per entry of the
 *	subscriber configuration XML (a class path resource, by default
 *	com/dralavik/fs/sub/subscribers.xml).
 */
public class StartSubscribers
{
	public static final String DEFAULT_CONFIG = "com/dralavik/fs/sub/subscribers.xml";

	/** The broker's address on this machine. */
	public static final String BROKER_URL =
		System.getProperty("com.dralavik.fs.sub.broker", "tcp://localhost:61616");

	public static Subscriber[] start(String configResource) throws Exception
	{
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(BROKER_URL);
		broker.start();

		SubscriberConfig[] configs =
			new XML2SubscriberConfig().getSubscriberConfigArray(configResource);
		Subscriber[] subscribers = new Subscriber[configs.length];
		for (int i = 0; i < configs.length; i++)
		{
			// MOMInitParams takes the factory name first, then the topic name
			subscribers[i] = new Subscriber(
				new SubscriberInitParams(configs[i].getFactoryName(), configs[i].getTopicName(),
					configs[i].getSubscriberName(), configs[i].getMessageSelector()),
				new SubscriberStartParams(configs[i].getListenerClass()));
			System.out.println("Subscriber started: " + configs[i].getSubscriberName());
		}
		return subscribers;
	}

	public static void main(String[] args) throws Exception
	{
		start(args.length > 0 ? args[0] : DEFAULT_CONFIG);
	}
}
