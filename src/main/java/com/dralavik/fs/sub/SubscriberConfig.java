/*
 * Holds the five string settings that describe one subscriber: its name, listener class name,
 * message selector, factory name and topic name. Values are stored exactly as given, with no
 * checks, so any of them may be null or empty. The no-argument constructor and the setters let a
 * parser fill an instance one field at a time.
 */
package com.dralavik.fs.sub;

public class SubscriberConfig {

  private String subscriberName;
  private String listenerClass;
  private String messageSelector;
  private String factoryName;
  private String topicName;
  
  public SubscriberConfig (String subscriberName, 
                    String listenerClass, 
                    String msgSelector,
                    String factoryName,
                    String topicName) {
      this.subscriberName = subscriberName;
      this.listenerClass = listenerClass;
      this.messageSelector = msgSelector;
      this.factoryName = factoryName;
      this.topicName = topicName;
  }

  public SubscriberConfig() {
  }
  
  public void setSubscriberName(String subscriberName) {
      this.subscriberName = subscriberName;
  }
  
  public String getSubscriberName() {
      return subscriberName;
  }
  
  public void setListenerClass(String listenerClass) {
      this.listenerClass = listenerClass;
  }
  
  public String getListenerClass() {
      return listenerClass;
  }
  
  public void setMessageSelector(String messageSelector) {
      this.messageSelector = messageSelector;
  }
  
  public String getMessageSelector() {
      return messageSelector;
  }
  
  public void setFactoryName(String factoryName) {
      this.factoryName = factoryName;
  }
  
  public String getFactoryName() {
      return factoryName;
  }
  
  public void setTopicName(String topicName) {
      this.topicName = topicName;
  }
  
  public String getTopicName() {
      return topicName;
  }
  
  /**
   * Builds a multi-line report with one "label = value" line per field, in declaration order. A
   * null field prints as the text "null", because string concatenation converts it that way.
   */
  public String toString() {
      StringBuffer sb = new StringBuffer();
      
      sb.append("Subscriber Config Information: \n");
      sb.append("Subscriber Name = " + this.getSubscriberName() + "\n");
      sb.append("Listener Class = " + this.getListenerClass() + "\n");
      sb.append("Message Selector = " + this.getMessageSelector() + "\n");
      sb.append("Factory Name = " + this.getFactoryName() + "\n");
      sb.append("Topic Name = " + this.getTopicName() + "\n");
      
      return sb.toString();
  }
  

}
