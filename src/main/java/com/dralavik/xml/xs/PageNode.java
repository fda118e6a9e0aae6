package com.dralavik.xml.xs;

import com.infonyte.pdom.collection.Index;
import com.infonyte.pdom.collection.PDOMCollectionSource;
import com.infonyte.refactored.org.apache.xpath.NodeSet;

import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

// Helper to collect page nodes and extract various keys for them.
// The list of page nodes is obtained by collecting node id's from
// a DOM index.  Also we need to provide direction, start and count
// to select the window of nodes used to build the node set.
public class PageNode implements Index.NodeVisitor, XSConstants {

  private static final boolean DEBUG = 
    java.lang.Boolean.getBoolean("com.dralavik.xml.xs.pn.debug");
  private long_array array = null;
  private PDOMCollectionSource pc_source;
  private int start = 0;
  private int count = 0;
  private boolean direction = true;  // true: asc/ false: desc
  private XSKeyMap keymap = new XSKeyMap();

  // Growable array of node ids, unused slots hold -1.
  class long_array {
    static final int sz = 512; // chunk size
    Vector v = new Vector();
    int count = 0;
    long[] array = null;

    void add(long l) {
      // A new chunk starts whenever count is a multiple of sz. With sz 512, ids 0 to 511 share the
      // first chunk and id 512 opens the second; array always points at the newest chunk.
      int i = count % sz;
      if(array == null || i == 0) {
        array = new long[sz];
        // Prefilling with -1 lets get() report an unwritten slot in the last chunk the same way as
        // an out-of-range index.
        for(int j = 0; j < sz; j++) array[j] = -1L;
        v.add(array);
      }
      array[i] = l;
      count++;
    }

    long get(int i) {
      if(i < 0) return -1L;
      int v_i = (i / sz);
      if(v_i >= v.size()) return -1L;
      long[] array = (long[]) v.get(v_i);
      return array[i % sz];
    }

    int getLength() {
      return count;
    }
  }

  // --- Debug Code ---
  private void debug (String m) {
    if (DEBUG) {
      System.out.println ("pn: " + m);
      System.out.flush();
    }
  }

  public PageNode (int start, int count, boolean direction) {
    this.start = start;
    this.count = count;
    this.direction = direction;
    this.array = new long_array();
  }

  public PageNode() {
    this (0, Integer.MAX_VALUE, true);
  }

  Node node(String key, int i) {
    long l = array.get(i);
    if (l >= 0) {
      Node n = this.pc_source.getNode(l);
      // A null key returns the indexed node itself, not its keyed ancestor.
      return (null != key) ? getAncestorByKey (n, key) : n;
    }
    return null;
  }

  String keyname (Node n, String key) {
    if (key.equals("page")) {
      return this.keymap.mkPageKey(n);
    } else if (key.equals("sort")) {
      return this.keymap.mkSortKey(n);
    }
    return null;
  }

  // Walk up to the nearest ancestor carrying the key attribute, stopping at
  // the document node marked with edx-doc-id; null if none carries the key.
  Node getAncestorByKey (Node n, String key) {
    if (null == n) return n;
    NamedNodeMap nmMap = null;
    if(nmMap != null) {
      for(int i=0; i<nmMap.getLength(); i++)
        debug ("Attr Name: " + nmMap.item (i).getNodeName() +
              "   Attr Value: " +nmMap.item (i).getNodeValue() );
    }

    for (; null != n; ) {
      nmMap = n.getAttributes ();
      // The edx-doc-id node ends the climb even without the key attribute; the check below then
      // yields null for it.
      if (null != nmMap &&
          (null != nmMap.getNamedItem ("edx-doc-id") ||
           null != nmMap.getNamedItem (keyname(n,key))))
        break;
      n = n.getParentNode();
    }

    if (null == n || null == nmMap || 
        nmMap.getNamedItem (keyname(n,key)) == null) {
      return null;
    }
    debug ("PageNode:visit " +
           nmMap.getNamedItem (keyname(n,key)).getNodeValue());
    return n;
  }

  // Build the node set for the requested window of collected nodes.
  public NodeSet getNodeSet (String key) {
    if (null == key || !(key.equals("sort") || key.equals("page"))) return null;
    int s = array.getLength();
    debug("get-node-set(" + key + ") --> " + s + " nodes...");
    // The trim changes the count field, so later calls keep the shorter window. Example: 10 nodes,
    // start 8 and count 5 give count 2.
    if (start >= s) return null;  // no way.
    if (start + count > s) count = s - start;  // trim
    int i;
    NodeSet ns = new NodeSet();
    for (i = 0; i < count; i++) {
      Node n = null;
      if (direction) {
        n = node (key, i + start);  // from array
      } else {
        // Descending counts start from the end: with 10 nodes and start 2, indexes 7, 6, 5 and so
        // on are read.
        n = node (key, s - 1 - start - i);  // desc
      }
      // Ids with no keyed ancestor are dropped, so the set may hold fewer than count nodes.
      if (null != n) ns.addNode (n);
    }
    return ns;
  }

  public PDOMCollectionSource getPDOMCollectionSource() {
    return pc_source;
  }

  // Visitor callback to collect a set of member nodes.
  public void visit (PDOMCollectionSource pc_source, long nodeID) {
    // Only the last source seen is kept, and node() resolves every collected id through it.
    this.pc_source = pc_source;
    array.add (nodeID);
  }

  public void release() {
    this.pc_source = null;
  }

}
