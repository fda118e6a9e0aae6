/*
 * Rebuilds directory entries from DSML with a namespace-aware SAX parser. The inner handler keeps
 * the current entry's name and attribute set, the current attribute and the text of the current
 * value, and passes each finished entry to createSubcontext. Naming failures travel out through
 * SAX wrapped, and parse unwraps them.
 */
package com.dralavik.jndi.cda.cli;

import java.io.IOException;
import java.io.Reader;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads DSML: each {@code entry dn="..."} creates its node with the values
 * of its {@code attr name="..."} elements, as {@link Export.DSMLOutputer}
 * writes them.
 */
public class DSMLParser extends Parser {

    public DSMLParser() {
    }

    public void parse(Reader r) throws IOException, NamingException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the handler see local names such as entry rather than the
            // dsml: prefixed names the exporter writes.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(r), new EntryHandler());
        } catch (ParserConfigurationException e) {
            throw new IOException(e.toString());
        } catch (SAXException e) {
            // A NamingException from createSubcontext arrives wrapped in a SAXException and is
            // rethrown as itself; other parse errors become IOExceptions.
            if (e.getException() instanceof NamingException)
                throw (NamingException) e.getException();
            throw new IOException(e.toString());
        }
    }

    /** Collects each entry and hands it on. */
    private class EntryHandler extends org.xml.sax.helpers.DefaultHandler {
        private String dn;
        private javax.naming.directory.Attributes attrs;
        private Attribute attr;
        private StringBuffer text;

        public void startElement(String uri, String local, String qName,
                                 Attributes atts) {
            if ("entry".equals(local)) {
                dn = atts.getValue("dn");
                attrs = new BasicAttributes();
            } else if ("attr".equals(local) && attrs != null) {
                attr = new BasicAttribute(atts.getValue("name"));
            } else if ("value".equals(local)) {
                text = new StringBuffer();
            }
        }

        public void characters(char[] ch, int start, int length) {
            // SAX may deliver one value's text in several pieces; text is null outside a value, so
            // whitespace between elements is dropped.
            if (text != null)
                text.append(ch, start, length);
        }

        public void endElement(String uri, String local, String qName)
                throws SAXException {
            try {
                if ("value".equals(local) && attr != null) {
                    attr.add(text.toString());
                    // Clearing text stops collecting until the next value starts.
                    text = null;
                } else if ("attr".equals(local) && attr != null) {
                    attrs.put(attr);
                    attr = null;
                } else if ("entry".equals(local) && attrs != null) {
                    createSubcontext(dn, attrs);
                    attrs = null;
                }
            } catch (NamingException e) {
                throw new SAXException(e);
            }
        }
    }
}
