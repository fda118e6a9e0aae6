/*
 * Enumerates an array's elements in index order. A null array gives an empty enumeration. Past the
 * end, nextElement returns null instead of throwing, so a null result can mean either the end or a
 * null element.
 */
package com.dralavik.util;

import java.util.Enumeration;

public class SimpleEnumeration implements Enumeration {

  public boolean hasMoreElements() {
    return idx< max;
  }

  public Object nextElement() {
    if (idx < max)
      return objArray[idx++];
    return null;
  }

  public SimpleEnumeration(Object[] objArray) {
    if (objArray != null) {
        this.objArray = objArray;
        // The caller's array is kept by reference, so later changes to it show up in the
        // enumeration.
        this.max = objArray.length;
    }
  }

  int max = 0, idx = 0;
  Object[] objArray = null;

  public static void main(String[] args)
  {
     try
     {
        Integer[] is = { new Integer(1), new Integer(3), new Integer(5) };
        Enumeration anEnumeration = new SimpleEnumeration(is);
        while(anEnumeration.hasMoreElements())
        {
           Integer i = (Integer)anEnumeration.nextElement();
           System.out.println(i);
        }
        System.out.println("Done");
        byte[] b = new byte[2];
        // Waits for up to two bytes of console input before returning.
        System.in.read(b);
     }
     catch(Exception e)
     {
        e.printStackTrace();
     }
  }

}
