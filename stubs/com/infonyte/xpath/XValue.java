/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.xpath;

import org.w3c.dom.NodeList;

/** The value of an expression: a node-set, or a string. */
public class XValue
{
    private final NodeList nodes;
    private final String string;

    XValue(NodeList nodes, String string)
    {
        this.nodes = nodes;
        this.string = string;
    }

    public boolean isNodeSet()
    {
        return nodes != null;
    }

    public NodeList asNodeSet()
    {
        return nodes;
    }

    public String asString()
    {
        return string;
    }

    public String toString()
    {
        return string;
    }
}
