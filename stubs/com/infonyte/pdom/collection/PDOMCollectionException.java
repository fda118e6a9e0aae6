/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.pdom.collection;

/** A collection can't be opened: another holds its lock. */
public class PDOMCollectionException extends Exception
{
    public PDOMCollectionException(String message)
    {
        super(message);
    }
}
