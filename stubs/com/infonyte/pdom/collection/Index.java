/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.pdom.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * An index of a collection: the nodes its domain XPath selects, under the key its key-selector XPath
 * gives each of them, kept in key order.
 */
public class Index
{
    /** Receives the nodes of an index, in key order. */
    public interface NodeVisitor
    {
        public void visit(PDOMCollectionSource source, long nodeId);
    }

    final String name;
    final String domain;
    final String keySelector;
    final TreeMap keys = new TreeMap();

    Index(String name, String domain, String keySelector)
    {
        this.name = name;
        this.domain = domain;
        this.keySelector = keySelector;
    }

    public String getName()
    {
        return name;
    }

    /** The entries are kept compact already. */
    public void defragment(boolean full)
    {
    }

    public int getKeyCount()
    {
        return keys.size();
    }

    public int getNodeCount()
    {
        int count = 0;
        for (Iterator it = keys.values().iterator(); it.hasNext();)
            count += ((ArrayList) it.next()).size();
        return count;
    }

    void add(String key, long nodeId)
    {
        ArrayList ids = (ArrayList) keys.get(key);
        if (ids == null)
            keys.put(key, ids = new ArrayList());
        ids.add(Long.valueOf(nodeId));
    }
}
