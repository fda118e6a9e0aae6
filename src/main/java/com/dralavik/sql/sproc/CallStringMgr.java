package com.dralavik.sql.sproc;

import java.util.Hashtable;

/**
 A simple interface for managing SQL Strings
*/
public interface CallStringMgr 
{
	/**
	 Retrieves a Hashtable containing the keys and SQL statement by the key specified
	 for a certain type of DB type specified by the application.
	 <p>
	 Each entry in the Hashtable must have a unique ID or NamesList number that corresponds 
	 to the key.
	 <p>
	 @param namesListNum   The NamesList number
	 @return A Hashtable containing the keys and SQL statement:<br>
		key    = unique String used to identify a stored call 
		string = the Java CallableStatement String which calls the stored procedure.
	 */
	public Hashtable getHashtable(int namesListNum);
}
