/*
 * Checked exception carrying only a message; Query wraps its failures in it.
 */
package com.dralavik.fs.xmlquery;

public class QueryException extends Exception
{
	public QueryException(String msg)
	{
		super(msg);
	}
}
