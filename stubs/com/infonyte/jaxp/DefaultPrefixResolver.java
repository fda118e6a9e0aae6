/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.jaxp;

import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/** The namespaces of the prefixes XPath expressions use. */
public class DefaultPrefixResolver implements NamespaceContext
{
    private final HashMap namespaces = new HashMap();

    public DefaultPrefixResolver()
    {
    }

    public void setNamespaceForPrefix(String prefix, String uri)
    {
        namespaces.put(prefix, uri);
    }

    public String getNamespaceForPrefix(String prefix)
    {
        return (String) namespaces.get(prefix);
    }

    public String getNamespaceURI(String prefix)
    {
        String uri = getNamespaceForPrefix(prefix);
        return uri == null ? "" : uri;
    }

    public String getPrefix(String uri)
    {
        return null;
    }

    public Iterator getPrefixes(String uri)
    {
        // NamespaceContext wants an Iterator here, empty when unbound; this gives null.
        return null;
    }
}
