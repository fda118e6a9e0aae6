/*
 * Receives message maps through onMessage, turns each one into an AnnotationItem and stores it
 * with a new DataManager. Failures while storing are logged under catalog "ANN" with code 2 and
 * not rethrown. Console tracing runs only when the annotation debug system property is "true".
 */
package com.dralavik.services.annotation;

import com.dralavik.fs.sub.FSListener;
import com.dralavik.services.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Listener extends FSListener
{
  private final String CATALOG_ID = "ANN";
  private static final boolean DEBUG = Boolean.getBoolean("com.dralavik.services.annotation.debug");

  public Listener()
    {
    print("Listener constructor");
    }

  private void print(String val)
    {
    if(DEBUG)
      { System.out.println(val); }
    }

  private void print(HashMap map)
    {
    if(!DEBUG)
      { return; }

    Set set = map.keySet();
    Iterator iterator = set.iterator();
    String key;
    for (; iterator.hasNext();)
      {
      key = (String) iterator.next();
      // Keys and values are cast to String, so a non-String entry in the item would throw here,
      // but only in debug mode.
      print("key = " + key + " value is " + (String) map.get(key));
      }
  }

  public void onMessage(HashMap map)
    {

    print("onMessage()");

    // This sits outside the try block, so an IllegalArgumentException for a missing required field
    // escapes onMessage instead of being logged.
    AnnotationItem item = new AnnotationItem(map);

    try
      {
      DataManager dataManager = new DataManager();
      dataManager.store(item);

      print(item);
      }
    catch (Exception e)
      {
      String errormessage = Log.logException(CATALOG_ID, 2, e);
      print(errormessage);
      }
    }
  }
