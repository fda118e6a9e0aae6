/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.pdom;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/** Makes parsers into stores; the SAX parser factory tells whether they are namespace aware. */
public class PDOMParserFactory
{
    private SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

    public PDOMParserFactory()
    {
    }

    public SAXParserFactory getSAXParserFactory()
    {
        return saxParserFactory;
    }

    public void setSAXParserFactory(SAXParserFactory factory)
    {
        saxParserFactory = factory;
    }

    public PDOMParser newParser() throws ParserConfigurationException, SAXException
    {
        return new PDOMParser(saxParserFactory.isNamespaceAware());
    }
}
