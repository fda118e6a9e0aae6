/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.xpath;

import org.w3c.dom.Node;

/** An argument of a function call, or the body that receives its result nodes. */
public abstract class Operator
{
    /** The argument's value as a string. */
    public abstract String getStringValue(XSource source, Node context);

    /** Evaluates the body for the node, adding its result to the function's result. */
    public abstract void evalXResult(XSource source, Node context, XResult result, boolean last);
}
