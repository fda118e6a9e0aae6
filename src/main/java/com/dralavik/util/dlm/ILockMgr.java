package com.dralavik.util.dlm;

import java.io.File;

/**
 * ILockMgr
 */
public interface ILockMgr {

	/**
	 * Get Read lock
	 * @param dir File() < Directory  >
	 * @return ILock
	 * @throws DLMException
	 */
	public ILock getReadLock( File dir ) throws DLMException;

	
	/**
	 * Write lock
	 * @param dir File() < Directory  >
	 * @return ILock
	 * @throws DLMException
	 */
	public ILock getWriteLock( File dir ) throws DLMException;
	
	
	/**
	 * Synchronization
	 * @param dir File() < Directory  >
	 * @return none
	 * @throws DLMException
	 */
	public void syncVersion( File dir ) throws DLMException;
		
}
