package com.dralavik.util.dlm;

/**
 * Base exception of the distributed lock manager.
 */
public class DLMException extends Exception {

	/**
	 * Constructor
	 */
	public DLMException() {
		
		// This is the root exception; catching it also covers both DLM subclasses.
		super();
	}

	/**
	 * Constructor
	 * @param name String 
	 */
	public DLMException(String name) {
		
		super(name);
	}

}
