/*
 * Provides XPath extension functions that, given a context node, find a keyed element below it,
 * turn that element's key attribute into an index key range, and pass each node from a window of
 * the matching index entries to a body operator. getXFunction wraps a fresh PageNodeSet in an
 * XXFunction whose call forwards to PageNodeSet.call with an operation type fixed by the function
 * name. call reads the element path, start, count and direction from the first four operators,
 * finds the base node with getRelativeNode, cuts its key with getKeyBase, and queries the index
 * through a PageNode visitor that builds the windowed node set. The visitor is kept until release
 * drops its collection source. main runs one transformation of a single document as a manual test.
 */
package com.dralavik.xml.xs;

import com.infonyte.jaxp.DefaultPrefixResolver;
import com.infonyte.pdom.collection.Index;
import com.infonyte.pdom.collection.PDOMCollection;
import com.infonyte.pdom.collection.PDOMCollectionFactory;
import com.infonyte.pdom.collection.PDOMCollectionSource;
import com.infonyte.refactored.org.apache.xpath.NodeSet;
import com.infonyte.xpath.Operator;
import com.infonyte.xpath.XFunction;
import com.infonyte.xpath.XFunctionLibrary;
import com.infonyte.xpath.XPathFactory;
import com.infonyte.xpath.XResult;
import com.infonyte.xpath.XSource;
import com.infonyte.xpath.XValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// PageNodeSet implements XSL extension functions (GetSort, GetPage) that
// are responsible for generating a nodeset of a window of contiguous
// documents.
//
// Given a node, the marked element below it supplies a key base that
// defines the range to query the index for.  The matching nodes are
// collected by a PageNode visitor, which cuts out the window described by
// (start, count, direction); each resulting node is handed to the operator.

public class PageNodeSet {

  private static final boolean DEBUG = 
    java.lang.Boolean.getBoolean("com.dralavik.xml.xs.pns.debug");
  /**
   * ns holds the node set built by the latest call, and pageNodeVisitor its visitor, which release
   * later clears.
   */
  private NodeSet ns = null;
  private PageNode  pageNodeVisitor = null;
  private XSKeyMap keymap = new XSKeyMap();

  public PageNodeSet (PDOMCollection col, XPathFactory factory) {
  }

  /**
   * Subclass that adds a release hook, so the static release can reach the wrapped PageNodeSet
   * through a plain XFunction reference.
   */
  static class XXFunction extends XFunction {
    public void release() {
    }
  }

  /**
   * Null and functions that are not XXFunction are ignored.
   */
  public static void release (XFunction f) {
    if(null == f) return;
    if(f instanceof XXFunction) ((XXFunction)f).release();
  }

  // --- Extension Function Call Helper ---
  // ops-type will be one of sort, page, filterSort or filterPage
  public static XFunction getXFunction (
                                        final PDOMCollection col, 
                                        final XPathFactory factory,
                                        String name) {
    // Each returned function owns its own PageNodeSet, so GetSort and GetPage functions never
    // share visitor state.
    final PageNodeSet set = new PageNodeSet (col, factory);
    String ops_type;
    // Any type other than "sort" or "page", including filterSort, filterPage and the "" for
    // unknown names, leaves pageNode null in call, so such a function adds nothing to the result.
    ops_type = (name.equals("GetSort")) ? "sort"
      : (name.equals("GetPage")) ? "page"
      : (name.equals("FilterSort")) ? "filterSort"
      : (name.equals("FilterPage")) ? "filterPage" : "";

    // Copied to a final local so the anonymous class can capture it.
    final String opType = ops_type;
    return new XXFunction() {
        public int getResultType () {
          return set.getResultType();
        }
        public void release() {
          set.release();
        }
        protected void call (XSource xs, Node n, Operator[] ops, Operator bop,
                             XResult xr) {
          set.call (xs, n, ops, bop, xr, opType);
        }
      };
  }

  // Return type needed by getXFunction.
  public int getResultType() {
    return 5;
  }

  private void debug(String msg) {
    if (DEBUG) System.out.println ("pns: " + msg);
  }

  // Returns the first node reached from n by the path ele that carries
  // the sort or page key attribute.  Otherwise NULL.
  Node getRelativeNode (Node n, String ele, String key) { 
    Node rc = null;
    String nele = ele;
    // Only the last path step names the key, e.g. "a/b/item" gives nele "item"; a slash at
    // position 0 is not trimmed.
    int i = ele.lastIndexOf ('/');
    if (i > 0) nele = ele.substring (i + 1);
    String keyname = keymap.mkSortKey(nele);
    String nexpr;
    if (key.equals ("page")) {
      keyname = this.keymap.mkPageKey(nele);
    }
    // For ele "a/b/item" this gives "./a/b/item[@K][1]", where K is the sort or page key name for
    // "item"; [1] applies per parent, and only item(0) of the result is used.
    nexpr = new String ("./" + ele + "[@" + keyname + "][1]");
    debug ("get-rel-node: element: " + nele + " nexpr: " + nexpr);
    debug ("xpath: " + getXPath(n));
    try {
      // Any exception while compiling or evaluating is printed and leaves rc null.
      XValue xe = 
        new XPathFactory().createExpression (nexpr, new DefaultPrefixResolver()).eval (n);
      debug ("XV: " + xe.asString());
      NodeList nl = xe.asNodeSet();
      debug ("get-rel-node: len is " + nl.getLength());
      if (nl.getLength() > 0) { 
        rc = nl.item(0);
      }
    } catch (Exception e) { e.printStackTrace (); }
    return rc;
  }

  /**
   * Builds a slash path of node names for debug output by recursing to the document node, e.g.
   * element "item" under root "doc" gives "/doc/item".
   */
  String getXPath (Node n) {
    String name = n.getNodeName();
    if ((name != null) && (!name.equals ("#document"))) {
      return getXPath (n.getParentNode()) + "/" + n.getNodeName();
    }
    return "";
  }

  /**
   * The sort key attribute is preferred over the page key; the value is split on '_' and its first
   * four tokens rejoined with a trailing '_', e.g. "a_b_c_d_e" gives "a_b_c_d_". StringTokenizer
   * skips empty tokens, and fewer than four tokens yields null.
   */
  String getKeyBase (Node n) {
    if (n == null) return null;
    NamedNodeMap nm = n.getAttributes();
    Node attr = null;
    if (DEBUG) {
      for(int i=0; i<nm.getLength(); i++) {
        Node nm_prop = nm.item(i);
        if (null != nm_prop) {
          if (Node.ATTRIBUTE_NODE == nm_prop.getNodeType())
            debug ("att-name: " + nm_prop.getNodeName()
                   + " att-val: " +nm_prop.getNodeValue());
          else
            debug ("att-type: " + nm_prop.getNodeType()
                   + " name: " +nm_prop.getNodeName());
        }
      }
    }
    attr = nm.getNamedItem(this.keymap.mkSortKey(n));
    if ((null == attr) && (null == (attr = nm.getNamedItem(this.keymap.mkPageKey(n)))))
      return null;  // next
    if (attr.getNodeType() == Node.ATTRIBUTE_NODE) {
      String val = ((Attr)attr).getValue();
      StringTokenizer st = new StringTokenizer (val, "_");
      String result = "";
      if (st.countTokens() >= 4) {
        for (int i = 0; i < 4; i++) result = result + st.nextToken() + "_";
        return result;
      }
    }
    return null;  // next
  }

  final void call (XSource xs, Node n, Operator[] ops, Operator bop,
                   XResult xr, String type) {
    // With fewer than four operators nothing is added to xr.
    if (ops.length < 4) {
      return;
    }
    String ele = ops[0].getStringValue (xs, n);
    // Non-numeric start or count makes parseInt throw NumberFormatException out of call.
    int start = Integer.parseInt (ops[1].getStringValue (xs, n));
    int count = Integer.parseInt (ops[2].getStringValue (xs, n));

    String dir = ops[3].getStringValue (xs, n);
    // Any direction string other than "ascending" selects descending order.
    boolean ascend = dir.equals ("ascending");
    debug ("call("+ele+","+start+","+count+","+dir+","+type+")");
    // The index is named after the last path step, the same name used for the key attribute.
    String indexName = getIndexName (ele);

    Node pageNode = null;

    if (type.equals ("sort")) {
      pageNode = getRelativeNode (n, ele, "sort");
    }
    // A page request falls back to the element carrying the sort key.
    if (type.equals ("page")) {
      pageNode = getRelativeNode (n, ele, "page");
      if (null == pageNode) {
        pageNode = getRelativeNode (n, ele, "sort");
      }
    }

    if (null == pageNode) {
      debug ("base-node is null - bailing out");
      return;
    }

    String base = getKeyBase (pageNode);
    if (null == base) {
      debug ("base is null - bailing out");
      return;
    }
    // The upper bound drops the trailing '_' and appends "a", e.g. base "a_b_c_d_" gives top
    // "a_b_c_da".
    String top = base.substring (0, base.lastIndexOf ('_')) + "a";
    debug ("base: " + base + " range: " + top);

    // The visitor collects every node id in the range in index order; getNodeSet then cuts the
    // window and trims count to what was found.
    this.pageNodeVisitor = new PageNode (start, count, ascend);
    PDOMCollection.getPDOMCollection(n).acceptNodesFromIndex
      (indexName, 5, base,
       top, pageNodeVisitor);
    XPathFactory factory = new XPathFactory();
    // Null when start is at or past the number of collected nodes.
    ns = pageNodeVisitor.getNodeSet(type);
    if (null == ns) {
      return;
    }
    //Call the operators on each nodes
    int size = ns.getLength();
    // Each node becomes its own context source for the body operator, whose results accumulate in
    // xr.
    for(int i =0; i<size; i++)
      bop.evalXResult(factory.createXSource(ns.item(i)), ns.item(i), xr, true); 
  }

  /**
   * "a/b/item" gives "item"; a path without a slash is returned unchanged.
   */
  private String getIndexName (String ele) {
    int i = ele.lastIndexOf ("/");
    if (i < 0) return ele;  // As is.
    return ele.substring (i + 1);
  }

  /**
   * Clearing the reference makes a repeated release a no-op.
   */
  public void release() {
    if(this.pageNodeVisitor != null) {
      this.pageNodeVisitor.release();
      this.pageNodeVisitor = null;
    }
  }

  // --------- Test code drivers -------- 

  static void usage() {
    System.err.println ("usage: - <collection> <docid> <xsl-file> " +
                        "<xml-output-file>");
    System.exit (1);
  }

  public static void main (String argv[]) {
    PDOMCollectionFactory pcf = null;
    PDOMCollection pc = null;

    if (argv.length < 4) usage();
    String collection = argv[0];
    String docid = argv[1];
    String xslfile = argv[2];
    String outputfile = argv[3];

    try {
      pcf = new PDOMCollectionFactory();
      pcf.setOpenReadOnly(true);
      // The collection is opened read-only; a failure is printed and pc stays null.
      pc = pcf.open(new File(collection));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Prints each index name with its key and node counts.
    Vector v = pc.getIndexNames();
    String ixname = "";
    for(int i=0; i< v.size(); i++) {
      ixname = (String)v.elementAt(i);
      Index ix = pc.getIndex(ixname);
              System.out.println("ix: " + ixname +
                " keys: " + ix.getKeyCount() +
                " nodes: " + ix.getNodeCount());
    }
    
    final Vector vPdomCollectionSource = new Vector();
    final ArrayList vNodes = new ArrayList();
    // Collects the nodes whose edx-doc-id index entry matches docid, together with their
    // collection sources.
    pc.acceptNodesFromIndex("edx-doc-id", 2, docid,"",
        new Index.NodeVisitor(){
        public void visit(PDOMCollectionSource source, long id){
         vPdomCollectionSource.add(source); 
         vNodes.add(source.getNode(id));
        }});
    
    if(vNodes.size() == 0){
      System.out.println("docid " + docid + " - not found in collection");
      return;
    }

    TransformerFactory tf = 
      com.infonyte.jaxp.TransformerFactory.newInstance();
    // The XPath factory exposed by the transformer factory is also a function library, which is
    // how the extension functions become callable from the stylesheet.
    final XPathFactory xpf = 
      (XPathFactory)tf.getAttribute ("XPathFactory");
    ((XFunctionLibrary)xpf).
      addFunction("GetPage", getXFunction(pc, xpf, "GetPage"));
    ((XFunctionLibrary)xpf).
      addFunction("GetSort", getXFunction(pc, xpf, "GetSort"));

    Transformer tfm = null;
    StreamResult alfxi = null;
    try {
      tfm = tf.newTransformer(new StreamSource(new File(xslfile)));
      alfxi = new StreamResult(new FileOutputStream(outputfile));
      // Only the first matched node is transformed.
      tfm.transform(new DOMSource((Node)vNodes.remove(0)), alfxi);
    }
    catch(FileNotFoundException e) {
      e.printStackTrace();
    }
    catch(TransformerConfigurationException tce) {
      tce.printStackTrace();
    }
    catch(TransformerException wte) {
      wte.printStackTrace ();
    }
  }
}
