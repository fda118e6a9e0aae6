/*
 * Sends log items through the inherited Publisher under a fixed publisher name, with the topic
 * factory and topic supplied by the caller.
 */
package com.dralavik.fs.logging.pub;

import com.dralavik.fs.logging.ILogItem;
import com.dralavik.fs.mom.MOMInitParams;
import com.dralavik.fs.mom.MOMInitializationException;
import com.dralavik.fs.pub.Publisher;

/**
 * This is used to publish any logging events to the JMS destination
 */
public class LogPublisher extends Publisher
{
  private static final String PUBLISHER_NAME = "LogPublisher";

  /**
   * Each item goes straight to publish, with no filtering or conversion.
   */
  public void log(ILogItem item) { publish(item); }

  public LogPublisher(String topicFactory, String topic) throws MOMInitializationException
  {
    super(topicFactory, topic, PUBLISHER_NAME);
  }

  /**
   * The body is empty, so any MOMInitParams passed in are ignored.
   */
  public void init(MOMInitParams params) throws MOMInitializationException
  {
  }
}
