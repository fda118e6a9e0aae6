package com.dralavik.util.dlm;

/**
 * Interface for DLM condtants 
 */
interface IConstants {

  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTANTS
  //
  //////////////////////////////////////////////////////////////////////////////

  /*
   *         CONSTANT ::  parameter names
   *       -----------------------------------
   */

  /** "dlm." 

  */
  String name_base = "dlm.";

  /** "dlm.writelock"
   
  */           
  String WriterLock = name_base + "writelock";
  
  /** "dlm.readlock"
   
  */           
  String ReaderLock = name_base + "readlock";

  /** "dlm.version"
   
  */           
  String Version    = name_base + "version";


  /* 
	*       CONSTANT ::  default value
	*     -----------------------------
  */

  /** 
	 *   The number of seconds after which locks expire
	 */
  int LAMBDA = 10;

  /** 
	   *       The maximum number of retries polling for the existence of blocking or stealable locks.
	   */
  int WRITELOCK_RETRIES   = LAMBDA * 100;

  /** 
	   *        The maximum acceptable number of general readers in a lock-space
	   */
  int MAX_READER_COUNT = 64;
     

  /**
	 *      The number of writers that can exist in a given lock space at any given time
	 */
  int WRITELOCK_CONCURRENCY  = 1;

  /**
	   *      The number of blocking writelocks that can exist in a given lock space at any given time
	   */
  int WRITELOCK_LOCKCOUNT  = WRITELOCK_CONCURRENCY;

  /**
	   *      The number of readers that can exist in a given lock space at any given time
	 */
  int READLOCK_CONCURRENCY  = 10;

  /**
	   *      The number of blocking readlocks that can exist in a given lock space at any given time
	   */
  int READLOCK_LOCKCOUNT  = 10000;

  /**
	   *      The number of seconds between ping's to the lock directories
	   */
  int KEEPALIVE_SECONDS  = 3;
	
	       /**
	   *      The number of milliseconds between ping's to the lock directories
	   */
  int KEEPALIVE  = KEEPALIVE_SECONDS * 1000;

  /**
	   *  number of milliseconds a lock can remain inactive before it times out
	   */
  int LOCK_TIMEOUT  = 3 * KEEPALIVE;
}
