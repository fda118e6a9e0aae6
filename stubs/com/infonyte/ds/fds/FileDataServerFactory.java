/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.ds.fds;

/** Settings of the file store. */
public class FileDataServerFactory
{
    public FileDataServerFactory()
    {
    }

    /** Entries are kept compact as they are written, so there is no defragmentation to start. */
    public void setAutoDefragmentationThreshold(int threshold)
    {
    }
}
