/*
 * A Vector of SubscriberConfig objects. getArray copies them, in insertion order, into a typed
 * array sized to the current count.
 */
package com.dralavik.fs.sub;

import java.util.Vector;

public class SubscriberConfigArray extends Vector
{
  public void addSubscriberConfig (SubscriberConfig subscriberConfig) {
    this.add((Object)subscriberConfig);
  }
  
  public SubscriberConfig[] getArray()
  {
      SubscriberConfig[] configs = new SubscriberConfig[this.size()];

      for (int i = 0; i < this.size(); ++i)
        configs[i] = (SubscriberConfig)this.get(i);

      return configs;
   }
}
