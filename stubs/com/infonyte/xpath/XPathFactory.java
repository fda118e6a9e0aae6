/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.xpath;

import com.infonyte.jaxp.DefaultPrefixResolver;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Compiles XPath expressions (the JDK's) and holds the functions stylesheets call; the XSLT processor of
 * com.infonyte.jaxp.TransformerFactory hands such calls on to call().
 */
public class XPathFactory implements XFunctionLibrary
{
    private static final HashMap functions = new HashMap();
    private static final ThreadLocal transformed = new ThreadLocal();

    public XPathFactory()
    {
    }

    public XPathExpression createExpression(String text, DefaultPrefixResolver resolver)
    {
        XPath xpath = javax.xml.xpath.XPathFactory.newDefaultInstance().newXPath();
        if (resolver != null)
            xpath.setNamespaceContext(resolver);
        try
        {
            return new XPathExpression(text, xpath.compile(text));
        }
        catch (XPathExpressionException e)
        {
            throw new IllegalArgumentException(text, e);
        }
    }

    public XSource createXSource(Node node)
    {
        return new XSource(node);
    }

    public void addFunction(String name, XFunction function)
    {
        synchronized (functions)
        {
            functions.put(name, function);
        }
    }

    /** The names of the functions registered. */
    public String[] functionNames()
    {
        synchronized (functions)
        {
            return (String[]) functions.keySet().toArray(new String[functions.size()]);
        }
    }

    /** A registered function called from a stylesheet with the context node and four arguments. */
    public static NodeList call(String name, NodeList context, Object a1, Object a2, Object a3, Object a4)
    {
        XFunction function;
        synchronized (functions)
        {
            function = (XFunction) functions.get(name);
        }
        Node node = context.getLength() > 0 ? stored(context.item(0)) : null;
        Object[] values = {a1, a2, a3, a4};
        Operator[] args = new Operator[values.length];
        for (int i = 0; i < values.length; i++)
        {
            final String value = string(values[i]);
            args[i] = new Operator()
            {
                public String getStringValue(XSource source, Node n) { return value; }
                public void evalXResult(XSource source, Node n, XResult result, boolean last) { }
            };
        }
        Operator body = new Operator()
        {
            public String getStringValue(XSource source, Node n) { return null; }
            public void evalXResult(XSource source, Node n, XResult result, boolean last) { result.add(n); }
        };
        XResult result = new XResult();
        function.call(new XSource(node), node, args, body, result);
        return result;
    }

    /** The stored node the stylesheet transforms, while it does. */
    public static void transforming(Node node)
    {
        transformed.set(node);
    }

    /**
     * The stored node of the processor's copy: the copy's top element is the node transformed, the others
     * lie at the same element positions below it.
     */
    private static Node stored(Node copy)
    {
        Node root = (Node) transformed.get();
        if (root == null)
            return copy;
        java.util.ArrayList path = new java.util.ArrayList();
        for (Node n = copy; n.getParentNode() != null; n = n.getParentNode())
        {
            int position = 0;
            for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling())
                if (s.getNodeType() == Node.ELEMENT_NODE)
                    position++;
            path.add(0, Integer.valueOf(position));
        }
        Node node = root;
        for (int i = 1; i < path.size() && node != null; i++)
        {
            int position = ((Integer) path.get(i)).intValue();
            Node child = node.getFirstChild();
            for (; child != null; child = child.getNextSibling())
                if (child.getNodeType() == Node.ELEMENT_NODE && position-- == 0)
                    break;
            node = child;
        }
        return node != null ? node : copy;
    }

    /** An argument as XPath's string(): integral numbers without a fraction. */
    private static String string(Object value)
    {
        if (value instanceof Double)
        {
            double d = ((Double) value).doubleValue();
            return d == Math.rint(d) ? Long.toString((long) d) : value.toString();
        }
        if (value instanceof NodeList)
        {
            NodeList nodes = (NodeList) value;
            return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
        }
        return String.valueOf(value);
    }
}
