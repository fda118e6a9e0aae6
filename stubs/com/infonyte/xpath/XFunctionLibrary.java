/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.xpath;

/** Where functions are registered by name. */
public interface XFunctionLibrary
{
    public void addFunction(String name, XFunction function);
}
