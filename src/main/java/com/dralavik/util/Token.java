package com.dralavik.util;

/**
 * Token
 */
public class Token {

    /** data */
    private String data;
    
    /** Is Property */
    private boolean prop;

    /*
	 * 	Constructor
	 */
	public Token(String data, boolean prop) {

		// Null data throws NullPointerException; the stored text is a separate String object.
		this.data = new String(data);
		this.prop = prop;
    }
    
    
    /**
     * Get Data
     * @param None
     * @return String
     */
    public String getData() {

		return this.data;
	}


	/**
	 * getIsProp
     * @param None
	 * @return boolean
	 */
	public boolean getIsProp() {

		return this.prop;
	}
    
}
