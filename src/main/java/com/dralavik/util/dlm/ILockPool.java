package com.dralavik.util.dlm;

/** 
 *    Package-internal pool that takes back released locks.
 */
interface ILockPool {
    
    /**      
     * Release
     * @param lock ILock 
     * @return void 
     */    
    void release( ILock lock );
}
