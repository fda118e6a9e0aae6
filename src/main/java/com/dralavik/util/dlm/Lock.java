/*
 * Stamps its creation time, hands itself back to its pool on release, and reports age as time
 * since creation, frozen once released.
 */
package com.dralavik.util.dlm;

import java.io.File;
import java.util.Date;

/**
 * Lock implementation.
 */
public class Lock 
	
	implements ILock {

	protected ILockPool pool;
	protected File file;
	long start;
	long elapsed;


	/**
	 * Constructor
	 */
	private Lock() { }

	protected Lock(ILockPool facade) { this(facade, null); }

	protected Lock(ILockPool facade, File file) {

		this.pool = facade; 
		this.file = file;
        this.start = new Date().getTime();
	}
 
    
    /**
     * Release a lock. return void
     */
    public void release() { 
        elapsed = new Date().getTime() - start;
        pool.release(this); 
    }
    
    
	public long getage() {

		// Elapsed stays zero until release; a release within the same millisecond also leaves
		// zero, so age keeps growing from start.
		if (elapsed > 0L) { return elapsed; }
		
		return new Date().getTime() - start;
        }
}
