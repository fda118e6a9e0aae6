/*
 * Maps a collection name and an account id to the store directory
 * edx.home/Store/<collection>/xs/<acctId>. A document key is reduced to the account digits before
 * its first underscore.
 */
package com.dralavik.xml.xs;

import java.io.File;

/**
 *
 * Used by XSCP as a utility for various class(es) in the
 * XSCP package.
 *
 */
class XSCollectionMgr implements XSConstants{

  static String getCollection (String collectionName, String primaryKey ) {  
	 // "1234_7" becomes 1234. A key with no underscore makes substring throw
	 // StringIndexOutOfBoundsException, and a non-numeric prefix makes parseLong throw
	 // NumberFormatException.
	 return getCollection(collectionName, Long.parseLong (primaryKey.substring (0, primaryKey.indexOf("_"))));
  }
 
  static String getCollection (String collectionName, long acctId ) {  
    // If edx.home is unset, the constructor throws NullPointerException.
    StringBuffer fullColName = new StringBuffer (System.getProperty (EDX_HOME));
    fullColName.append(File.separator);
    fullColName.append (STORE);
    fullColName.append (File.separator);   
    fullColName.append (collectionName);   
    fullColName.append (File.separator);  
    fullColName.append (XS);
    fullColName.append (File.separator);
    fullColName.append (acctId);
		   	
	return fullColName.toString() ;
  }
}
