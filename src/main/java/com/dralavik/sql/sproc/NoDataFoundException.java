/*
 * Checked exception for an empty result, with an optional detail message.
 */
package com.dralavik.sql.sproc;

public class NoDataFoundException extends Exception 
{	
	public NoDataFoundException(){}

	public NoDataFoundException(String msg)
	{
		super(msg);
	}
}
