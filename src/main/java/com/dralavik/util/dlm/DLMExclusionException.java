package com.dralavik.util.dlm;

/**
 * DLM Exclusion Exception
 */
public class DLMExclusionException extends DLMException {

	/**
	 * Constructor
	 * @param none 
	 */
	public DLMExclusionException() {
		
		// A subclass of DLMException; catching DLMException also receives this.
		super();
	}

	/**
	 * Constructor
	 * @param name String 
	 */
	public DLMExclusionException(String name) {
		
		super(name);
	}

}
