package com.dralavik.util;

import java.io.Serializable;

/**
 * ValidationStatusEnum
 */
public final class ValidationStatusEnum implements Serializable {
    
    /**
     * Static Variable
     */
	public static final ValidationStatusEnum VALID = new ValidationStatusEnum("valid","");
	public static final ValidationStatusEnum INVALID = new ValidationStatusEnum("invalid","");
	public static final ValidationStatusEnum UNKNOWN = new ValidationStatusEnum("unknown","");

    /**
     * String
     */
	private String code;
	private String description;
	
	
	/**
	 * Constructor
	 * @param code String
	 * @param description String
	 */
	private ValidationStatusEnum(String code, String description){
		this.code = code;
		this.description = description;
	}
	

	/**
	 * getValidationCode
	 * @param none
	 * @return String
	 */
	public String getValidationCode(){
		return this.code;
	}
	
	
	/**
	 * Over-riden equal method
	 */
	public boolean equals(Object o){
		
		// Equality uses code only; description is ignored. Deserialized copies are new objects, so
		// compare with equals rather than ==.
		if ( o != null && this.getClass().equals( o.getClass() ) ){
			
			ValidationStatusEnum v = (ValidationStatusEnum)o;
				
			return ( (v != null) && (this.code.equals( v.code ) == true ) ) ;
				
		}

		return false;
	}

	/**
	 * Over-riden hashCode method, consistent with equals
	 */
	public int hashCode(){
		// Hashes code alone, matching equals.
		return ( this.code == null ) ? 0 : this.code.hashCode();
	}

}
