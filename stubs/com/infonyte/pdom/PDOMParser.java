/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.pdom;

import java.io.IOException;
import java.io.InputStream;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Parses XML into a store document. */
public class PDOMParser
{
    private final boolean namespaceAware;
    private boolean skipWhitespace = false;

    PDOMParser(boolean namespaceAware)
    {
        this.namespaceAware = namespaceAware;
    }

    /** "skip-all-ws" drops the text nodes that hold only whitespace. */
    public void setWhitespacePolicy(String policy)
    {
        skipWhitespace = "skip-all-ws".equals(policy);
    }

    public void parse(InputStream in, PDOM pdom) throws SAXException, IOException
    {
        pdom.document = parse(new InputSource(in));
    }

    /** A store document of the input. */
    public Document parse(InputSource in) throws SAXException, IOException
    {
        DOMParser parser = new DOMParser();
        parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                           StoreDocument.class.getName());
        parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        parser.setFeature("http://xml.org/sax/features/namespaces", namespaceAware);
        parser.parse(in);
        Document document = parser.getDocument();
        if (skipWhitespace)
            strip(document);
        return document;
    }

    private static void strip(Node node)
    {
        for (Node child = node.getFirstChild(); child != null;)
        {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
                node.removeChild(child);
            else
                strip(child);
            child = next;
        }
    }
}
