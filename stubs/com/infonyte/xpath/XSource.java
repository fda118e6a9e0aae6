/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.xpath;

import org.w3c.dom.Node;

/** The source an expression is evaluated in: the tree of a node. */
public class XSource
{
    final Node root;

    XSource(Node root)
    {
        this.root = root;
    }
}
