/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.refactored.org.apache.xpath;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A list of nodes. */
public class NodeSet implements NodeList
{
    private final ArrayList nodes = new ArrayList();

    public NodeSet()
    {
    }

    public void addNode(Node n)
    {
        nodes.add(n);
    }

    public int getLength()
    {
        return nodes.size();
    }

    public Node item(int i)
    {
        return i < 0 || i >= nodes.size() ? null : (Node) nodes.get(i);
    }
}
