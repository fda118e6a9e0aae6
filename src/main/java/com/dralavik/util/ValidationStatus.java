package com.dralavik.util;

/**
 * ValidationStatus
 */
public interface ValidationStatus {
    
    /**
     * Get method for Validation Status
     * @param none
     * @return ValidationStatusEnum
     */
    public ValidationStatusEnum getValidationStatus();
    
    
    /**
     * Set method for Validation Status
     * @param value ValidationStatusEnum
     * @return void
     */
    public void setValidationStatus(ValidationStatusEnum value);

    
    /**
     * Get method for getting Validation Message
     * @param none
     * @return String
     */
    public String getValidationMessage();
    
    
    /**
     * Set method for Validation message
     * @param value String
     * @return void
     */
    public void setValidationMessage(String value);
    
}
