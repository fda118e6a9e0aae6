/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.pdom;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Element;

/**
 * A stored document: its elements print as their names, as the store's nodes do, and it knows the
 * collection holding it.
 */
public class StoreDocument extends DocumentImpl
{
    /** The collection holding the document, if any. */
    public Object owner;

    public StoreDocument()
    {
    }

    /**
     * Unlike Xerces's createElement, there is no check that the name is a legal XML name.
     */
    public Element createElement(String name)
    {
        return new StoreElement(this, name);
    }

    public Element createElementNS(String uri, String qname)
    {
        return new StoreElementNS(this, uri, qname, qname.substring(qname.indexOf(':') + 1));
    }

    public Element createElementNS(String uri, String qname, String localName)
    {
        return new StoreElementNS(this, uri, qname, localName);
    }

    static class StoreElement extends ElementImpl
    {
        StoreElement(CoreDocumentImpl doc, String name)
        {
            super(doc, name);
        }

        public String toString()
        {
            return getNodeName();
        }
    }

    static class StoreElementNS extends ElementNSImpl
    {
        StoreElementNS(CoreDocumentImpl doc, String uri, String qname, String localName)
        {
            super(doc, uri, qname, localName);
        }

        public String toString()
        {
            return getLocalName();
        }
    }
}
