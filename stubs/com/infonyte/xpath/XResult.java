/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.xpath;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The nodes a function returns. */
public class XResult implements NodeList
{
    private final ArrayList nodes = new ArrayList();

    XResult()
    {
    }

    void add(Node node)
    {
        nodes.add(node);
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
