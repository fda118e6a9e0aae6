/*
 * Checked exception raised when a messaging client cannot be set up.
 */
package com.dralavik.fs.mom;

public class MOMInitializationException extends Exception
{
	public MOMInitializationException()
	{
		super();
	}	
	public MOMInitializationException( String exp )
	{
		super( exp );
	}	
}
