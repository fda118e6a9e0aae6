package com.dralavik.xml.xs.types;

/**
 * Generalized exception class for type handlers.
 *
 */
public class TypeHandlerException extends Exception
{
	/**
	 * Checked exception: callers of getHandler and normalize must catch or declare it.
	 */
	public TypeHandlerException()
	{
	}

	public TypeHandlerException(String message)
	{
		super(message);
	}
}
