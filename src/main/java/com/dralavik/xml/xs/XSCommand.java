/*
 * Runs read-only queries against collections stored on disk, each found through the edx-doc-id
 * index. Each query method opens the collection with locking turned off. If the open fails, it
 * deletes the lock file and retries once, then walks an index range with a visitor that collects
 * node references, reads the nodes, and releases the collection in finally. getDocument checks the
 * document's key against the keys it is given and transforms the document with a cached XSL
 * template. Its URI resolver serves the in-memory hints. getDocument reads the static tFactory and
 * xpf, which only the constructor sets, so an instance must be created before that call.
 * getEmailList builds its own XPathFactory, and getDocDate and getStatementCount need neither
 * factory.
 */
package com.dralavik.xml.xs;

import com.infonyte.jaxp.DefaultPrefixResolver;
import com.infonyte.jaxp.URIResolver;
import com.infonyte.pdom.collection.Index;
import com.infonyte.pdom.collection.PDOMCollection;
import com.infonyte.pdom.collection.PDOMCollectionException;
import com.infonyte.pdom.collection.PDOMCollectionFactory;
import com.infonyte.pdom.collection.PDOMCollectionSource;
import com.infonyte.xpath.XFunction;
import com.infonyte.xpath.XFunctionLibrary;
import com.infonyte.xpath.XPathExpression;
import com.infonyte.xpath.XPathFactory;
import com.infonyte.xpath.XSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XSCommand implements XSConstants{

	/**
	 * tFactory and xpf are shared by all instances. Every construction replaces both, and
	 * getDocument reads whichever pair was stored last.
	 */
	private static TransformerFactory tFactory = null; 
	private static XPathFactory xpf            = null;
	/**
	 * Compiled templates, keyed by stylesheet path and shared across calls and threads.
	 */
	private static Hashtable translates        = new Hashtable();
	private static final String HINTS_FILE    = "hints.xml";
	private static final String NOT_AUTHORIZED = "not-authorized";
	private static final String NOT_AVAILABLE  = "not-available";
	
	
	/**
	 * Adds the four PageNodeSet functions to the XPath factory's function library under the names
	 * GetPage, GetSort, FilterPage and FilterSort, so stylesheets and expressions built from this
	 * factory can call them.
	 */
	public XSCommand (){
		tFactory = com.infonyte.jaxp.TransformerFactory.newInstance();
        xpf = (XPathFactory)tFactory.getAttribute("XPathFactory");
        XFunction f = PageNodeSet.getXFunction(null, xpf, "GetPage");
        ((XFunctionLibrary)xpf).addFunction("GetPage", f);
        f = PageNodeSet.getXFunction(null, xpf, "GetSort");
        ((XFunctionLibrary)xpf).addFunction("GetSort", f);
        f = PageNodeSet.getXFunction(null, xpf, "FilterPage");
        ((XFunctionLibrary)xpf).addFunction("FilterPage", f);
        f = PageNodeSet.getXFunction(null, xpf, "FilterSort");
        ((XFunctionLibrary)xpf).addFunction("FilterSort", f);
	}

	/**
	 * transforms the document with the given primary key into the output stream,
	 * provided its primary key attribute is one of the authorized keys.
	 */
	public static void getDocument(
		String collectionName,
		String primaryKey,
		String summaryDataVar,
		String [] keyAttrVar,
		String styleSheetVar,
		String style,
		OutputStream resultsVar
		) throws Exception {
		
		PDOMCollection c              = null;
		PDOMCollectionSource xmlSource = null;
		try {
			PDOMCollectionFactory fac = new PDOMCollectionFactory();

			if (fac.isCollectionLockingEnabled()){
				fac.setCollectionLockingEnabled(false);
			}
			
			// open collections read-only
			fac.setOpenReadOnly(true);
			
			// The retry runs once. A second PDOMCollectionException reaches the outer catch and is
			// rethrown as not-available.
			try {
				c = fac.open(new File(collectionName));
			} catch (PDOMCollectionException ce) {
				// stale lock - delete lock file and try again

				new File(collectionName, "__pdom_collection__.lock").delete();
				c = fac.open(new File(collectionName));
			}
			
			if (null == c) {
				throw new Exception (NOT_AVAILABLE + " - unable to open collection: " + collectionName);
			}
			
			debug ("c: " + c.toString());

			xmlSource = new PDOMCollectionSource(c);

			final XPathFactory factory = xpf;

			// loop thru collection and get the xml doc node

			final long[] nodeRef = new long[1];
			nodeRef[0] = 0;

			// The visitor keeps only the first reference. 0 stays the value for "no document with
			// this doc id".
			c.acceptNodesFromIndex(
				PRIMARY_DOCID, 
				2,
				primaryKey,
				"",
				new Index.NodeVisitor() {

					public void visit(PDOMCollectionSource source, long nodeIXValue) {
						if (0 == nodeRef[0]) {
							nodeRef[0] = nodeIXValue;
						}
					}
				}
			);

			// match primary key against authorized key(s)

			DefaultPrefixResolver resolver = new DefaultPrefixResolver();
			// The expression selects elements carrying the primary-key attribute. asString gives
			// the string value of the first such element, and the check at 333 compares that
			// string with the keys.
			XPathExpression expression   = factory.createExpression(".//*[@" + PRIMARY_KEY + "]", resolver);
			boolean authorized = false;

			if (0 != nodeRef[0]) { 
				org.w3c.dom.Node node = xmlSource.getNode(nodeRef[0]);
				String pKey = expression.eval(factory.createXSource(node), node).asString();

				// The match must be exact. For example, pKey "A1" authorizes against keys
				// {"B2","A1"} but not against {"a1"}. An empty key array, or a document that was
				// not found, leaves authorized false.
				for (int i=0;i<keyAttrVar.length;i++) {
					if (pKey.compareTo(keyAttrVar[i]) == 0) {
						authorized = true;
						break;
					}
				}
			}

			if (!authorized) { 
				throw new Exception (NOT_AUTHORIZED);
			} 
			debug ("XSCommand.getDocument.hints = " + summaryDataVar);
			// A final copy is needed because the anonymous resolver below reads it.
			final String hintsCopy = summaryDataVar;
			debug ("XSCommand.getDocument.hints2 = " + hintsCopy);
			Templates templates = null;
			/*
		 	 *  If this system property is set, the XSL Stylesheet template objects will not be cached.
		 	 *  This property should be used for development purposes only, and a warning is displayed.
		 	 *  Otherwise the product will execute somewhat poorly with stylesheets not cached.
		 	 */
		 	if(Boolean.getBoolean("com.dralavik.services.merger.xs.noCaching")){
		 		// With this property set, templates is already non-null at 359, so the freshly
		 		// compiled stylesheet is never put in the cache.
		 		System.out.println("Cahing of XSL Stylesheet template objects is disabled. \nThis results in poor bill composition performance. This is used for development purposes only");
				templates = tFactory.newTemplates((Source)new StreamSource(styleSheetVar));
		 	}else{
		 		templates = (Templates)translates.get(styleSheetVar);
		 	}	
			
			// Covers a cache miss. Two threads missing at once both compile, and the later put
			// replaces the earlier entry.
			if (templates == null){
				templates  = tFactory.newTemplates((Source)new StreamSource(styleSheetVar));
				translates.put(styleSheetVar, templates);
    		}

			Transformer transformer = templates.newTransformer();
			
			// serves the hints from memory, anything else from the base directory
			transformer.setURIResolver(new URIResolver() {
				// Only an href exactly equal to "hints.xml" is served from hintsCopy, encoded with
				// the platform default charset. Any other href is opened as a file at base +
				// separator + href. A failure there surfaces as a TransformerException carrying
				// the original message.
				public Source resolve(String href, String base) throws TransformerException {
					if (href.equals(HINTS_FILE))
						return new StreamSource(new ByteArrayInputStream(hintsCopy.getBytes()));

					try {
						return new StreamSource(new FileInputStream(new StringBuffer().append(base).append(File.separator).append(href).toString()));
					} catch (Exception e) {
						throw new TransformerException(new StringBuffer(2)
							.append("XSCommand:URIResolver: ")
							.append(e.getMessage())
							.toString());
					}
				}
		});

			// Reset is needed because the visitor stores a reference only while the value is 0.
			nodeRef[0] = 0;
			c.acceptNodesFromIndex(
				PRIMARY_DOCID, 
				2,
				primaryKey,
				"",
				new Index.NodeVisitor() {

					public void visit(PDOMCollectionSource source, long nodeIXValue) {
						if (0 == nodeRef[0]) {
							nodeRef[0] = nodeIXValue;
						}
					}
				}
			);
			//get account statement
			if (0 != nodeRef[0]) {
				org.w3c.dom.Node node = xmlSource.getNode(nodeRef[0]);

				// Output is written straight to the caller's stream, which is not closed here.
				transformer.transform(
					new DOMSource(node),
					new StreamResult(resultsVar)
				);

			}
			

		} catch (Exception e) {

			String msg = e.getMessage();

			// Callers see only two message prefixes: the method's own not-available and
			// not-authorized exceptions pass through unchanged. Anything else, including an NPE
			// from a null key array, is rewrapped as not-available with its stack trace in
			// brackets.
			if ((msg != null) && (msg.startsWith(NOT_AVAILABLE) || (msg.startsWith(NOT_AUTHORIZED)))) {
				throw e;
			} else {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				pw.close();

				throw new Exception(NOT_AVAILABLE + " [" + sw.toString() + "]");
			}
		} finally {

			// The source is released before the collection it was built on. Release errors are
			// printed, not rethrown, so they cannot hide the original exception.
			if (null != xmlSource) {
				try {
					xmlSource.release();
				} catch (Exception e) {
					// suppress error
					e.printStackTrace();
				}
			}
			if (null != c) {
				try {
					c.release();
				} catch (Exception e) {
					// suppress error
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Elapsed milliseconds since startTime, measured by the wall clock.
	 */
	static long time (long startTime) {
		long now = new Date().getTime ();

		return now - startTime;
	}


	public static long getStatementCount( 
		final Long acctId,
		String collectionName
	) throws Exception {
		
		PDOMCollection c              = null;

		try {
			PDOMCollectionFactory fac = new PDOMCollectionFactory();

			if (fac.isCollectionLockingEnabled()){
				fac.setCollectionLockingEnabled(false);
			}

			// open collections read-only
			fac.setOpenReadOnly(true);
			
			try {
				c = fac.open(new File(collectionName));
			} catch (PDOMCollectionException ce) {
			// stale lock - delete lock file and try again

				new File(collectionName, "__pdom_collection__.lock").delete();
				c = fac.open(new File(collectionName));
			}

			final long[] full_length = new long[1];
			full_length[0] = 0;

			// Counts every index entry in the range without reading any node.
			Index.NodeVisitor ctVisitor = new Index.NodeVisitor () {
				public void visit(
					PDOMCollectionSource source, 
					long nodeIXValue
				) {
					full_length[0]++; 
				}
			};

			// use foreign key (acctId) as ( from, to == acctId_, acctId_ and the highest char ): the doc ids acctId_...

			c.acceptNodesFromIndex (
			PRIMARY_DOCID,	
			5,
			acctId + "_",
			acctId + "_\uffff",
				ctVisitor
			);

			return full_length[0];

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Release failures are dropped silently, so the count or the original exception is
			// what the caller gets.
			if (c != null) {
				try {
					c.release();
				} catch (Exception e2) {
				}
				;
			}
		}
	} // end of getStatementCount method.

	/**
	 * get statement date.
	 *
	 * @param collectionName collection to search
	 * @param primaryKey primary key to match
	 *
	 */
	public static String getDocDate( 
		String collectionName,
		String primaryKey
	) throws Exception {
		debug (
			new StringBuffer ("getDocDate(")
			.append (collectionName)
			.append (",")
			.append (primaryKey)
			.append (")")
			.toString ()
		);
		
		PDOMCollection c  = null;
		
		try {
			PDOMCollectionFactory fac = new PDOMCollectionFactory();
			if (fac.isCollectionLockingEnabled()){
				fac.setCollectionLockingEnabled(false);
			}
			
			// open collections read-only
			fac.setOpenReadOnly(true);
			
			try {
				c = fac.open(new File(collectionName));
				// This exception is not a PDOMCollectionException, so it skips the retry. The
				// suffixes [1] and [2] tell which open returned null.
				if(null == c){
					throw new Exception(collectionName+": "+NOT_AVAILABLE+"[1]");
				}
			} catch (PDOMCollectionException ce) {
				// stale lock - delete lock file and try again
				new File(collectionName, "__pdom_collection__.lock").delete();
				c = fac.open(new File(collectionName));
			}
			if(null == c){
				throw new Exception(collectionName+":"+NOT_AVAILABLE+"[2]");
			}
			
			final Vector v = new Vector();
			final ArrayList list = new ArrayList();
			
			c.acceptNodesFromIndex(
				PRIMARY_DOCID,
				2,
				primaryKey,
				"",
				new Index.NodeVisitor() {
					public void visit(PDOMCollectionSource source, long nodeIXValue) {				 
						org.w3c.dom.Node node = source.getNode(nodeIXValue);
						v.add(source);
						// the date is on the document's element, or on an element within it
						org.w3c.dom.NodeList dated = ((org.w3c.dom.Element)node).getElementsByTagName("*");
						for (int i = 0; i < dated.getLength() && !((org.w3c.dom.Element)node).hasAttribute(DOCDATE); i++)
							if (((org.w3c.dom.Element)dated.item(i)).hasAttribute(DOCDATE))
								node = dated.item(i);
						list.add(((org.w3c.dom.Element)node).getAttribute(DOCDATE));					
					}
				}
			);
			// Only the first match is used. No match makes remove(0) throw
			// IndexOutOfBoundsException, which is printed and rethrown.
			String docDate = (String) list.remove (0);
			((PDOMCollectionSource)v.elementAt(0)).release();

			return docDate;	
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (c != null) {
				try {
					c.release();
				} catch (Exception e2) {/* ignore */
				}
				;
			}
		}
	} // end of getDocDate method.

	public static String [][] getEmailList(
		final Long fromAcctId,
		String collectionName,
		final Long toAcctId,
		final Integer pageSize
	) throws Exception {
		PDOMCollection c             = null;

		try {

			PDOMCollectionFactory fac = new PDOMCollectionFactory();

			if (fac.isCollectionLockingEnabled()){
				fac.setCollectionLockingEnabled(false);
			}

			// open collections read-only
			fac.setOpenReadOnly(true);
			
			try {
				c = fac.open(new File(collectionName));
			} catch (PDOMCollectionException ce) {
			// stale lock - delete lock file and try again

				new File(collectionName, "__pdom_collection__.lock").delete();
				c = fac.open(new File(collectionName));
			}
			final Vector v = new Vector();

			final ArrayList list = new ArrayList();
				
			org.w3c.dom.Node node;

			// The bounds are fromAcctId_toAcctId and fromAcctId_pageSize. For example, 42, 7 and 9
			// give "42_7" to "42_9". Nodes are gathered in the order the index visits them.
			c.acceptNodesFromIndex (
				PRIMARY_DOCID,
				5,
				fromAcctId.toString() + "_" + toAcctId.toString(),
				fromAcctId.toString() + "_" + pageSize.toString(),
				new Index.NodeVisitor () {
					public void visit(PDOMCollectionSource source, long nodeIXValue) {

						org.w3c.dom.Node node = source.getNode(nodeIXValue);
						v.add(source);
						list.add(node);
				    }
			});
	
			DefaultPrefixResolver resolver = new DefaultPrefixResolver();
			// A fresh factory, so this method does not depend on the constructor's static xpf or
			// on its registered functions.
			XPathFactory factory   = new XPathFactory();
			XPathExpression expression   = factory.createExpression(".//*[@" + PRIMARY_KEY + "]", resolver);
			String [] sa;
			// Each row holds the primary-key expression's string, the edx-doc-id attribute, and
			// the current time in milliseconds at the moment the row is built. Rows follow visit
			// order, and i-1 runs from 0 to size-1.
			String [][] na             = new String [list.size()][0];
			int i = 1;
			while( !list.isEmpty() ){
				node = (org.w3c.dom.Node)list.remove(0);
				XSource source = factory.createXSource(node);
				sa = new String[3];
				sa[0] = (String)expression.eval(source, node).asString();
				sa[1] = ((org.w3c.dom.Element)node).getAttribute(PRIMARY_DOCID);
				sa[2] = new Long (System.currentTimeMillis()).toString();
		
				na[i-1] = sa;
				i++;
			}
			// Sources are released only after every node has been read. The collection is released
			// in finally.
			for (int j=0; j<v.size() ; j++){
				((PDOMCollectionSource)v.elementAt(j)).release();
			}
			return na;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (c != null) {
				try {
					c.release();
				} catch (Exception e2) {
				}
				;
			}
		}
	} // end of getEmailList method.

	private static void debug(String msg){
		if (DEBUG) System.out.println(new StringBuffer ("xscommand: ").append (msg).toString());
	}
	
	/**
	 * Separate from XSCP's switch, so each class's debug output is turned on independently.
	 */
	private final static boolean DEBUG    = Boolean.getBoolean ("com.dralavik.xs.debug");
}
