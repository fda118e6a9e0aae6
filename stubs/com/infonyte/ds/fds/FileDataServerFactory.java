/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.ds.fds;

/** Settings of the file store: defragmentation is immediate here, so the threshold is only kept. */
public class FileDataServerFactory
{
    private int autoDefragmentationThreshold;

    public FileDataServerFactory()
    {
    }

    public void setAutoDefragmentationThreshold(int threshold)
    {
        autoDefragmentationThreshold = threshold;
    }
}
