package com.dralavik.util.dlm;

import java.io.File;

/**
 * LockManager
 * 
 *      The Lock-Manager is the entrypoint of the Distributed lock-manager.
 * May be called by an application.
 *
 */
public class LockManager {

	/**
	 * One manager is shared by every caller in the JVM and is created when LockManager is first
	 * loaded.
	 */
	static ILockMgr mgr = new LockMgrImpl();


	/** 
	 * A private Constructor
	 * used to prevent instantiation.
	 */
	private LockManager() {}
	
	
	/** 
     *   Lock a directory for read-only mode
     * @param dir   Directory to reader lock 
	 * @return ILock
	 * @throws DLMException
     */	
	public static ILock getReaderLock( File dir ) throws DLMException {
		
		// These static methods only delegate; all locking behavior comes from mgr.
		return mgr.getReadLock( dir );		
	}

	
	/** 
	 *   Lock a directory prohibiting access - a writelock
     * @param dir   Directory to write lock 
	 * @return ILock
	 * @throws DLMException
     */	
	public static ILock getWriterLock( File dir ) throws DLMException {
		
		return mgr.getWriteLock( dir );		
	}
	
	
	/** 
	 *   Lock modification of "dir-size" while adjusting the version number.
	 * 
	 * @param dir   version control directory
	 * @throws DLMException
	 */	
	public static void syncVersion( File dir ) throws DLMException {
		
		mgr.syncVersion( dir );		
	}
    
}
