/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.xpath;

import org.w3c.dom.Node;

/** A function stylesheets and expressions may call; 5 is the node-set result type. */
public class XFunction
{
    public XFunction()
    {
    }

    public int getResultType()
    {
        return 5;
    }

    /** Computes the function for the context node, handing each result node to the body. */
    protected void call(XSource source, Node context, Operator[] args, Operator body, XResult result)
    {
    }
}
