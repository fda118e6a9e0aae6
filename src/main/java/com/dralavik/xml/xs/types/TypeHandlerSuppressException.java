package com.dralavik.xml.xs.types;

/**
 * Thrown to indicate suppression of an item is desired.
 *
 */
public class TypeHandlerSuppressException extends TypeHandlerException
{
	/**
	 * Extends TypeHandlerException, so it must be caught before its parent to be told apart.
	 */
	public TypeHandlerSuppressException()
	{
	}

	public TypeHandlerSuppressException(String message)
	{
		super(message);
	}
}
