/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.ds.index.btree;

/** The index page cache: indices are held in memory here, so the size is only kept. */
public class BTreeCache
{
    private static int size;

    public static void setSize(int pages)
    {
        size = pages;
    }
}
