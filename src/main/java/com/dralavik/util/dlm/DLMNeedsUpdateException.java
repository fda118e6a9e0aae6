package com.dralavik.util.dlm;

/**
 * DLM Exception
 */
public class DLMNeedsUpdateException extends DLMException {

	/**
	 * Constructor
	 * @param none 
	 */
	public DLMNeedsUpdateException() {
		
		// A subclass of DLMException; catching DLMException also receives this.
		super();
	}

	/**
	 * Constructor
	 * @param name String 
	 */
	public DLMNeedsUpdateException(String name) {
		
		super(name);
	}

}
