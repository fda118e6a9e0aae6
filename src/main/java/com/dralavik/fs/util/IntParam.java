/*
 * Serializable wrapper around one int, with value comparison against another IntParam.
 */
package com.dralavik.fs.util;

import java.io.Serializable;

public class IntParam implements Serializable
{
    private int value;
    public IntParam(int value)
    {
       this.value = value;
    }
    
    public int toInt()
    {
      return value;
    }
    
    public String toString()
    {
      return String.valueOf(value);
    }

	public boolean equals(IntParam p)
	{
		  return this.value == p.toInt();
	}

	/**
	 * Returns -1, 0 or 1 rather than a difference; for example, 3 against 5 gives -1.
	 */
	public int compareTo(IntParam p)
	{
	  int intValue = p.toInt();
	  if (this.value < intValue)
		return -1;
	  if (this.value == intValue)
		return 0;
	  return 1;
	}
}
