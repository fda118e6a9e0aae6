/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.jaxp;

/** Resolves the documents a stylesheet reads. */
public interface URIResolver extends javax.xml.transform.URIResolver
{
}
