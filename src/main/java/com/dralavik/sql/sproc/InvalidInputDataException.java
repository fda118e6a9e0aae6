/*
 * Checked exception that also keeps its detail message in a public field.
 */
package com.dralavik.sql.sproc;

public class InvalidInputDataException extends Exception {
	
	public String message;
	
	public InvalidInputDataException(){}
	
	public InvalidInputDataException(String msg)
	{
		super(msg);
		this.message=msg;
	}
}
