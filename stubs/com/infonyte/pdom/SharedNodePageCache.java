/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.pdom;

/** The node page cache: documents are held in memory here, so the size is only kept. */
public class SharedNodePageCache
{
    private static int size;

    public static void setSize(int pages)
    {
        size = pages;
    }
}
