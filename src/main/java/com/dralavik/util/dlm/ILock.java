package com.dralavik.util.dlm;

/**
 * ILock 
 */
public interface ILock {

    /** 
     * Release the lock's contents
	 * @param None
     * @return void
     */
    public void release();
    
    
	/**
	 * Age of the lock
	 * @param None
	 * @return long
	 */
	public long getage();
        
}
