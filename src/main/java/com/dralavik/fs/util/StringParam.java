/*
 * Serializable String wrapper whose equals compares wrapped values.
 */
package com.dralavik.fs.util;

import java.io.Serializable;

public class StringParam implements Serializable
{
    private String value;
    public StringParam(String value)
    {
       this.value = value;
    }
    
    public String toString()
    {
      return value;
    }

	public boolean equals(StringParam p)
	{
		  // Throws NullPointerException when this wrapper holds null.
		  return this.value.equals(p.toString());
	}
}
