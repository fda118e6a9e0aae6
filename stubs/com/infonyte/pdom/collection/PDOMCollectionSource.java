/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.pdom.collection;

import org.w3c.dom.Node;

/** Serves the nodes of a collection by their ids. */
public class PDOMCollectionSource
{
    private PDOMCollection collection;

    public PDOMCollectionSource(PDOMCollection collection)
    {
        this.collection = collection;
        PDOMCollection.current = collection;
    }

    public Node getNode(long nodeId)
    {
        return collection.node(nodeId);
    }

    public void release()
    {
        collection = null;
    }
}
