/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.ds;

/** A store file can't be read or written. */
public class DataServerException extends Exception
{
    public DataServerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
