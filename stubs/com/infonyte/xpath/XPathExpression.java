/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.xpath;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A compiled XPath expression (the JDK's). */
public class XPathExpression
{
    private final String text;
    private final javax.xml.xpath.XPathExpression expression;

    XPathExpression(String text, javax.xml.xpath.XPathExpression expression)
    {
        this.text = text;
        this.expression = expression;
    }

    /** The value for the context node: a node-set where the expression gives one, else its string. */
    public XValue eval(Node context)
    {
        try
        {
            String string = expression.evaluate(context);
            try
            {
                return new XValue((NodeList) expression.evaluate(context, XPathConstants.NODESET), string);
            }
            catch (XPathExpressionException notANodeSet)
            {
                return new XValue(null, string);
            }
        }
        catch (XPathExpressionException e)
        {
            throw new IllegalArgumentException(text, e);
        }
    }

    public XValue eval(XSource source, Node context)
    {
        return eval(context);
    }

    public String evalString(Node context)
    {
        return eval(context).asString();
    }

    public NodeList evalNodeSet(XSource source, Node context, boolean documentOrder)
    {
        NodeList nodes = eval(context).asNodeSet();
        return nodes != null ? nodes : new XResult();
    }
}
