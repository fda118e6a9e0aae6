/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.pdom;

/** The node page cache. */
public class SharedNodePageCache
{
    /** Documents are held in memory whole, so there is no cache to size. */
    public static void setSize(int pages)
    {
    }
}
