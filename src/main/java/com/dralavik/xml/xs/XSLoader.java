package com.dralavik.xml.xs;

import com.dralavik.eds.dio.RingBuffer;
import com.infonyte.ds.DataServerException;
import com.infonyte.ds.fds.FileDataServerFactory;
import com.infonyte.jaxp.DefaultPrefixResolver;
import com.infonyte.jaxp.TransformerFactory;
import com.infonyte.pdom.PDOM;
import com.infonyte.pdom.PDOMFactory;
import com.infonyte.pdom.PDOMParser;
import com.infonyte.pdom.PDOMParserFactory;
import com.infonyte.pdom.collection.Index;
import com.infonyte.pdom.collection.PDOMCollection;
import com.infonyte.pdom.collection.PDOMCollectionException;
import com.infonyte.pdom.collection.PDOMCollectionFactory;
import com.infonyte.pdom.collection.PDOMCollectionSource;
import com.infonyte.xpath.XPathExpression;
import com.infonyte.xpath.XPathFactory;
import com.infonyte.xpath.XSource;
import com.infonyte.xpath.XValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is responsible for annotating the 
 * input partial-markup/xml documents.<p> This
 * class stores the annotated documents into  
 * a PDOM-Collection and creates XIR data.<p> 
 */

public class XSLoader implements XSConstants {

	public XSLoader(){}

	long time(long start) {
		Date now = new Date();
		return (now.getTime() - start);
	}

	private void loadData(
		String pdomCollectionDirectory,
		InputStream is,
		String documentName) throws Exception {

		debug("loadData(" + pdomCollectionDirectory + "," +
			documentName + ")");
		PDOMCollection pdomCollection = null;
		try {
			PDOMCollectionFactory pdomCollectionFactory =
				new PDOMCollectionFactory();

			if (pdomCollectionFactory.isCollectionLockingEnabled()) {
				pdomCollectionFactory.setCollectionLockingEnabled(false);
			}
			File f = new File(pdomCollectionDirectory, "__pdom_collection__.lock");
			if (f.exists()) {
				f.delete();
			}
			try {
				pdomCollection =
					pdomCollectionFactory.open(new File(pdomCollectionDirectory));

				if (pdomCollection == null) {
					throw new Exception(
						"Collection " + pdomCollectionDirectory + " does not exist");
				}

			} catch (PDOMCollectionException pce) {

				/* A stale lock file is in the way: delete it and reopen */
				f.delete();
				pdomCollection =
					pdomCollectionFactory.open(new File(pdomCollectionDirectory));
			}

			FileDataServerFactory fdsFactory = pdomCollection.getFileDataServerFactory();
			fdsFactory.setAutoDefragmentationThreshold(0);

			com.infonyte.ds.index.btree.BTreeCache.setSize(10000);

			com.infonyte.pdom.SharedNodePageCache.setSize(100);

			long time = 0x0;
			long start = time(time);
			pdomCollection.addDocument(documentName, new InputSource(is));
			debug( "done with the add: " + time(start) + " ms");

			Index[] indices = pdomCollection.getIndices();
			long inputStreamLength = 0;
			long start1 = time(inputStreamLength);
			for (int i = 0; i < indices.length; i++) {
				long start2 = time(inputStreamLength);
				indices[i].defragment(false);

				debug("defragmented " + indices[i].getName() + " in "
					+ time(start2) + " ms");
			}

			debug( "total defragmentation time: " + time(start1) + " ms");
			fdsFactory.setAutoDefragmentationThreshold(0);

			pdomCollection.release();

		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw e;
		} finally {
			if (pdomCollection != null) {
				try {
					pdomCollection.release();
				} catch (Exception e) { /* ignore */
				}
			}
		}

	}

	private static String[] getSummaryElements(String cn) {
		File stuffFile = new File(cn + ".pdom");
		String[] result = null;
		try {

			if (stuffFile.exists() || createPDOM(new FileInputStream(cn),stuffFile,true)) {
				
				PDOM pdom = (new PDOMFactory( new FileDataServerFactory()) ).open(stuffFile);

				Document d = pdom.getDocument();

				DefaultPrefixResolver dpr = new DefaultPrefixResolver();
				dpr.setNamespaceForPrefix("edx","http://www.dralavik.com");
				dpr.setNamespaceForPrefix("xsd","http://www.w3.org/2001/XMLSchema");

				XPathFactory xpf = new XPathFactory();
				XPathExpression xp = xpf.createExpression(
     					"//xsd:element/@name[../xsd:complexType//xsd:attribute/@ref='edx:summary']",
    					dpr);

				XValue xv = xp.eval(d);

				if (! xv.isNodeSet()) {
					debug("xv " + xv.toString() + " - not a node-set!");
				} else {
					NodeList nl = xv.asNodeSet();

					int nls = nl.getLength();
					String[] names = new String[nls];

					XPathExpression xp1 = xpf.createExpression(".",dpr);
					for (int i = 0; i < nls; i++) {
						names[i] = xp1.evalString(nl.item(i));
					}

					pdom.release();
					result = names;
				}
			}
		}
		catch (Exception ex) {
			if (DEBUG) {
				ex.printStackTrace();
			}
		}
		finally {
			try { stuffFile.delete(); } catch (Exception ex) {}
		}

		return result;
	}

	private void writeXIRMetaData(String cn, OutputStream os) {

		PrintWriter pw = new PrintWriter(os);

     	String[] list = getSummaryElements(cn);

		pw.println("<metadata>");
		for (int i = 0; i < list.length; i++) {
          pw.print("  <index-field name=\"");
          pw.print(list[i]);
          pw.println("\" max-length=\"255\"/>");
       	}
		pw.println("</metadata>");
		pw.flush();
	}

	private static boolean createPDOM(InputStream is, File f) throws Exception {
		return createPDOM(is,f,false);
	}

	private static boolean createPDOM(InputStream is, File f, boolean namespaceAware) throws Exception {

		try {
			FileDataServerFactory fds = new FileDataServerFactory();
			PDOMFactory pdomFactory = new PDOMFactory(fds);

			PDOMParserFactory pf = new PDOMParserFactory();
			if (namespaceAware) {
				SAXParserFactory spf = pf.getSAXParserFactory();
				spf.setNamespaceAware(true);
				pf.setSAXParserFactory(spf);
			}

			PDOMParser parser = pf.newParser();
			if (f.exists()) { f.delete(); }
			PDOM pdom = pdomFactory.create(f);

			/* Discard all whitespace while parsing. */
			parser.setWhitespacePolicy("skip-all-ws");
			parser.parse(is, pdom);
			pdom.commitAndClose();

			return true;
		}
		catch (DataServerException ex) {
			ex.printStackTrace(System.out);
			debug( "Creating input PDOM database failed. Aborting.");
			return false;
		}
		catch (ParserConfigurationException pce) {
			pce.printStackTrace(System.out);
			debug( "Creating input PDOM database failed. Aborting.");
			throw new Exception(pce.getMessage());
		}
		catch (SAXException se) {
			se.printStackTrace(System.out);
			debug( "Creating input PDOM database failed. Aborting.");
			throw new Exception(se.getMessage());
		}
		catch (IOException ie) {
			ie.printStackTrace(System.out);
			debug( "Creating input PDOM database failed. Aborting.");
			throw new Exception(ie.getMessage());
		}
	}

	private long createPDOM(String docName, String pdomName) throws Exception {
		long edxDocumentCount = 0;
		File f = new File(pdomName);

		try {
			if (createPDOM(new FileInputStream(docName),f)) {
				PDOM pdom = (new PDOMFactory( new FileDataServerFactory())).open(f);
				Document d = pdom.getDocument();
				DefaultPrefixResolver dpr = new DefaultPrefixResolver();
				XPathFactory xpf = new XPathFactory();
				XValue xv = xpf.createExpression("count(.//*[@edx-doc-id])",dpr).eval(xpf.createXSource(d),d);

				edxDocumentCount = (new Long(xv.asString())).longValue();
				pdom.release();
			}
		}
		catch (DataServerException ex) {
			ex.printStackTrace(System.out);
			debug( "Creating input PDOM database failed. Aborting.");
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace(System.out);
			debug( "Creating input PDOM database failed. Aborting.");
			throw new Exception(pce.getMessage());
		}
		catch (SAXException se) {
			se.printStackTrace(System.out);
			debug( "Creating input PDOM database failed. Aborting.");
			throw new Exception(se.getMessage());
		}
		catch (IOException ie) {
			ie.printStackTrace(System.out);
			debug( "Creating input PDOM database failed. Aborting.");
			throw new Exception(ie.getMessage());
		}

		return edxDocumentCount;
	}


	public void createCollection(String collectionDir, String annotatedXMLFile,String dralavikToPDOM)throws Exception {
		PDOMCollection pdomCollection = null;
		try {
			PDOMCollectionFactory pdomCollectionFactory = new PDOMCollectionFactory();

			if (pdomCollectionFactory.isCollectionLockingEnabled()) {
				pdomCollectionFactory.setCollectionLockingEnabled(false);
			}

			File f = new File(collectionDir, "__pdom_collection__.lock");
			if (f.exists()) {
				f.delete();
			}

			try {
				pdomCollection = pdomCollectionFactory.open(new File(collectionDir));
				if (pdomCollection == null) {
					pdomCollection = pdomCollectionFactory.create(new File(collectionDir));
				}
			} catch (PDOMCollectionException pce) {
				f.delete();
				pdomCollection = pdomCollectionFactory.open(new File(collectionDir));
			}

			FileDataServerFactory fdsFactory = pdomCollection.getFileDataServerFactory();

			fdsFactory.setAutoDefragmentationThreshold(0);

			com.infonyte.ds.index.btree.BTreeCache.setSize(10000);
			com.infonyte.pdom.SharedNodePageCache.setSize(100);

			Transformer tr =
				TransformerFactory.newInstance().newTransformer(new StreamSource(dralavikToPDOM));

			DOMResult dr = new DOMResult();

			tr.transform(new StreamSource(new FileInputStream(annotatedXMLFile)), dr);
			NodeList nl = dr.getNode().getFirstChild().getChildNodes();

			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().compareTo("index") == 0) {
					Element e = (Element) n;

					pdomCollection.addMVDataIndex(
							e.getAttribute("name"),
							"String",
							(short)1024,
							(short)1024,
							e.getAttribute("domain"),
							"",
							e.getAttribute("key-selector"),
							"");
				}
			}

			pdomCollection.release();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw e;
		} finally {
			if (pdomCollection != null) {
				try {
					pdomCollection.release();
				} catch (Exception e) { /* ignore */
				}
			}
		}
	}
	
	public long loadXML(String ddn,
						final String dralavikDataFile,
						final String dralavikDataFileSchema,
						final String dralavikToXsXir,
						String dralavikToPDOM,
						final String volNum) throws Exception {
		
		final String pdomCollectionDir = XSCollectionMgr.getCollection(ddn, Long.parseLong(volNum));
		String xirFile = dralavikDataFile+".xir";
		String annotatedXMLFile = dralavikDataFile+".annotated.xml";
		
		long statements = 0;
		final RingBuffer rb = new RingBuffer(16300);
		final InputStream	pis = rb.getInputStream();
		final OutputStream pos = rb.getOutputStream();

		/* .. create the pdom collection */
		createCollection(pdomCollectionDir,dralavikDataFileSchema,dralavikToPDOM);
		debug( "Creating annotated file for " + dralavikDataFile);
		/* annotate in a separate thread, feeding the collection loader through the ring buffer */
		new Thread(new Runnable() {
				public void run()
				{
						System.out.println("started annotating");
						try {
							annotate(dralavikDataFile,dralavikDataFileSchema,dralavikToXsXir,volNum, pos);
							pos.flush();
						} catch (ThreadDeath t) {
						} catch (Throwable t) {
							System.out.println(t);
						} finally {
							try { pos.close(); } catch (IOException ioe) {}
						}
						System.out.println("finished annotating"); 
					}
		}).start();

		loadData(pdomCollectionDir,pis, annotatedXMLFile);
		if (! DEBUG) {
			new File(annotatedXMLFile).delete();
		}
		
		/* .. create the XIR file */	
		debug("Creating xir file");
		createXIR(pdomCollectionDir, dralavikDataFileSchema, xirFile);

		debug( "Total number of statements " + statements);
		return statements;

	}

	private void createXIR(final String pdomCollectionDir, 
												 String dralavikDataFile,
												 String xirFile) throws Exception {
		final FileOutputStream fos = new FileOutputStream(xirFile);
		fos.write("<?xml version='1.0' encoding='UTF-8' ?>".getBytes());
		fos.write("\n".getBytes());
		fos.write("<documents xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"edx-xir.xsd\">".getBytes());
		fos.write("\n".getBytes()); fos.flush();

		writeXIRMetaData(dralavikDataFile,fos);
		
		PDOMCollection pdomCollection = null;
				
		try {
			PDOMCollectionFactory pdomCollectionFactory = new PDOMCollectionFactory();
			if (pdomCollectionFactory.isCollectionLockingEnabled()) {
				pdomCollectionFactory.setCollectionLockingEnabled(false);
			}

			pdomCollectionFactory.setOpenReadOnly(true);
			try {
				pdomCollection = pdomCollectionFactory.open(new File(pdomCollectionDir));
			} catch(PDOMCollectionException pce) {
				new File(pdomCollectionDir, "__pdom_collection__.lock").delete();
				pdomCollection = pdomCollectionFactory.open(new File(pdomCollectionDir));
			}

			if (null == pdomCollection) {
				throw new Exception(" Unable to open collection: " + pdomCollectionDir);
			}

			/*
			 * Pass-in the source object and actual XPATH-expression string here,
			 * and receive in return a compiled XPathExpression object.
			 */
			
			new PDOMCollectionSource( pdomCollection);

			DefaultPrefixResolver prefixResolver = new DefaultPrefixResolver();				
			final XPathFactory xpf = new XPathFactory();
			final XPathExpression xpathPK = xpf.createExpression(".//*[@edx-primary-key]", prefixResolver);
			final XPathExpression xpathDD = xpf.createExpression(".//*[@edx-doc-date]", prefixResolver);
			final XPathExpression xpathSE = xpf.createExpression(".//*[@edx-summary]", prefixResolver);

			pdomCollection.acceptNodesFromIndex( "edx-doc-id", 4, "", "",
				new Index.NodeVisitor() {
				public void visit(PDOMCollectionSource source, long nodeId) {
						Node visitedNodeRoot = source.getNode(nodeId);
						try {
							fos.write("<document>".getBytes());
							fos.write("\n".getBytes());
							   
							if (visitedNodeRoot.getNodeType() == Node.ELEMENT_NODE) {
								Element ewrapper = (Element) visitedNodeRoot;
								String edxDocId = ewrapper.getAttribute("edx-doc-id");

								XSource source2 = xpf.createXSource(visitedNodeRoot);

								/* extract the primary key */
								NodeList nsSet = xpathPK.evalNodeSet(source2, visitedNodeRoot, true);
								if (nsSet.getLength() > 0) {
						 			if (nsSet.item(0).getNodeType() == Node.ELEMENT_NODE) {
							 			Element e = (Element) nsSet.item(0);
							 			String pkValue = e.getAttribute("edx-primary-key");
							 			pkValue = pkValue.trim();
							 			fos.write("<key ".getBytes());
							 			fos.write(("max-length=\"" + pkValue.length() + "\">").getBytes());
							 			fos.write(escape(pkValue).getBytes());
							 			fos.write("</key>".getBytes());
							 			fos.write("\n".getBytes());
						  			}
								}

								/* extract the document date */
								String docDateStr = "";
								nsSet = xpathDD.evalNodeSet(source2, visitedNodeRoot, true);
								if (nsSet.getLength() > 0 && nsSet.item(0).getNodeType() == Node.ELEMENT_NODE) {
						 			Element e = (Element) nsSet.item(0);
						 			docDateStr = e.getAttribute("edx-doc-date");
								} else {
						 			docDateStr = ewrapper.getAttribute("edx-doc-date");
		        				}
				
								docDateStr = docDateStr.trim();

								fos.write("<docdate ".getBytes());
								fos.write(("max-length=\"" + docDateStr.length() + "\">").getBytes());
								fos.write(escape(docDateStr).getBytes());
								fos.write("</docdate>".getBytes());
								fos.write("\n".getBytes());

								/* write out all the sub-account links too */
								generateSubAccountXIR(visitedNodeRoot, source2, fos);

								fos.write("<docid>".getBytes());
								fos.write(edxDocId.getBytes());
								fos.write("</docid>".getBytes());
								fos.write("\n".getBytes());
																		
								
								NodeList nl1 = xpathSE.evalNodeSet( source2, visitedNodeRoot, true);
								int nl1Length = nl1.getLength();
								for (int k = 0; k < nl1Length; k++) {
									Node n2 = nl1.item(k);
									if (n2.getNodeType() != Node.ELEMENT_NODE) {
										throw new Exception("Summary Node: " + n2.getNodeName() + " is not an elememnt node");
									}
									Element e = (Element) n2;
									fos.write("<index-field name=\"".getBytes());
									fos.write(e.getNodeName().getBytes());
									fos.write("\" ".getBytes());
									fos.write("max-length=\"255\">".getBytes());
									if (e.hasChildNodes()) {
										if (e.getFirstChild() == null) {
											debug("elememnst's first child is null");
										}
										String val = e.getFirstChild().getNodeValue();
										if (val != null) {
											fos.write(escape(val).getBytes());
										}
									}
									else {
										debug(e.getNodeName() + " has no children");
									}
									fos.write("</index-field>".getBytes());
									fos.write("\n".getBytes());
							  }
								fos.write("</document>".getBytes());
							}
						}
						catch (Exception ecc) {
							ecc.printStackTrace();
						}
					}
			});
			fos.write("\n".getBytes());
			fos.write("</documents>".getBytes());
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			throw new Exception(ioe.getMessage());
		}
	}

	private String annotate(String dralavikDataFile,
						 String dralavikDataFileSchema,
						 String dralavikToXsXir,
						 String volNum, OutputStream pos) throws Exception {

		String eddFile = "";
		try {
			/* .. Annotate the dralavik data file into the output stream */
			new com.dralavik.xml.xs.Validator(dralavikDataFileSchema).markup(dralavikDataFile, volNum, dralavikDataFileSchema, dralavikToXsXir, pos);
			return eddFile;
		}
		catch (Exception te) {
			te.printStackTrace(System.out);
			throw new Exception(te.getMessage());
		}
	}

	/** Walk through document to create sub-account pointers in XIR */
	private void generateSubAccountXIR(Node n,
			XSource source,
			FileOutputStream fos) throws Exception {
		XPathFactory xpf = new XPathFactory();
		DefaultPrefixResolver prefixResolver = new DefaultPrefixResolver();
		XPathExpression xpathSubId = xpf.createExpression(".//*[@edx-subdoc-id]", prefixResolver);
		XPathExpression xpathSubLink = xpf.createExpression("./*[@edx-subdoc-id]", prefixResolver);
		XPathExpression xpathSubKey = xpf.createExpression(".//*[@edx-subdoc-key]", prefixResolver);
		XPathExpression xpathSummary = xpf.createExpression(".//*[@edx-summary]", prefixResolver);

		/* Find real document root using an xpath expression */
		NodeList nsSet = xpathSubId.evalNodeSet(source, n, true);

		if(nsSet.getLength()<=0){return;}

		String subId = "";
		Node rootNode = nsSet.item(0);
		Node docRoot = rootNode.getParentNode();

		NodeList subdocList = xpathSubLink.evalNodeSet(source, docRoot, true);
		for (int i = 0;i < subdocList.getLength(); i++) {
			Node subdocNode = subdocList.item(i);
			if (subdocNode.getNodeType() != Node.ELEMENT_NODE) {
				throw new Exception("Summary Node: " + subdocNode.getNodeName() + " is not an elememnt node");
			}
			Element ewrapper = (Element) subdocNode;
			subId = ewrapper.getAttribute("edx-subdoc-id"); 

			Node keyNode = ((NodeList)xpathSubKey.evalNodeSet(source, subdocNode, true)).item(0);
			if (keyNode.getNodeType() != Node.ELEMENT_NODE) {
				throw new Exception("Summary Node: " + keyNode.getNodeName() + " is not an elememnt node");
			}
			Element subEl = (Element) keyNode;
			String subKey =  subEl.getAttribute("edx-subdoc-key");

			fos.write("<subdocument ".getBytes());
			fos.write("max-length=\"255\">".getBytes());
			fos.write("\n".getBytes());

			fos.write("<key ".getBytes());
			fos.write("max-length=\"255\">".getBytes());
			fos.write(escape(subKey).getBytes());
			fos.write("</key>".getBytes());
			fos.write("\n".getBytes());

			// find nested sub-docs and summary fields
			generateSubAccountXIR(subdocNode, source, fos);

			fos.write("<docid ".getBytes());
			fos.write("max-length=\"255\">".getBytes());
			fos.write(subId.getBytes());
			fos.write("</docid>".getBytes());
			fos.write("\n".getBytes());

			/* Search for relevant Summary fields */
			NodeList summarylist = xpathSummary.evalNodeSet(source, subdocNode, true);
			for (int k = 0; k < summarylist.getLength(); k++) {
				Node snode = summarylist.item(k);
				if (snode.getNodeType() != Node.ELEMENT_NODE) {
					throw new Exception("Summary Node: " + snode.getNodeName() + " is not an elememnt node");
				}
				Element e = (Element) snode;
				if (!isSummaryElementAtCurrentLevel(e, subId)) continue;
				fos.write("<index-field name=\"".getBytes());
				fos.write(e.getNodeName().getBytes());
				fos.write("\" ".getBytes());
				fos.write("max-length=\"255\">".getBytes());
				if (e.hasChildNodes()) {
					if (e.getFirstChild() == null) {
						debug("e's first child is null");
					}
					String val = e.getFirstChild().getNodeValue();
					if (val != null) {
						fos.write(escape(val).getBytes());
					}
				}
				else {
					debug(e.getNodeName() + " has no children");
				}
				fos.write("</index-field>".getBytes());
				fos.write("\n".getBytes());
			}

			fos.write("</subdocument>".getBytes());
			fos.write("\n".getBytes());
		}
	}

	private boolean isSummaryElementAtCurrentLevel(Element node, String subId) {
		boolean atCurrentLevel = false;
		while (!node.hasAttribute("edx-subdoc-id") ) {
			Node parent = node.getParentNode();
			if(parent.getNodeType() == Node.ELEMENT_NODE) {
				node = (Element)parent;
			}
		}
		if (node.hasAttribute("edx-subdoc-id") && node.getAttribute("edx-subdoc-id").compareTo(subId) ==0) {
			atCurrentLevel = true;
		}
		return atCurrentLevel;
	}

	/** Text of the .xir: XML's special characters escaped. */
	private static String escape(String text) {
		return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	private String formatDate(String val) throws Exception {
		DateFormat inputFormat = new SimpleDateFormat("MM-dd-yyyy");
		DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date d = inputFormat.parse(val);

		return outputFormat.format(d);
	}

	private String markup(String originalFile,String schema, String pipeline, String volNum, String pdomFileName) throws Exception {
		String extractedAttributes = "";
		// create the Validator object and so forth
		try {
			(new Validator(schema)).markup(originalFile, volNum, schema, pipeline, pdomFileName);
			File f = new File(pdomFileName +".attributes");
			int l = (int) f.length();
			FileInputStream fis = new FileInputStream(f);
			byte[] buf = new byte[l + 1];
			int numRead = fis.read(buf);
			extractedAttributes = new String(buf,0,numRead);
			fis.close();
			if (! DEBUG) {
				f.delete();
			}

			return extractedAttributes;
		}
		catch (Exception te) {
			te.printStackTrace(System.out);
			throw new Exception(te.getMessage());
		}
	}

	private static void debug(String message) {
		if (DEBUG) {
			System.out.println("XSLoader: " + message);
		}
	}

	private static final boolean DEBUG =
		Boolean.getBoolean("com.dralavik.xml.xs.loader.debug");

    /**
     * Test harness that prints the summary elements of "schema.xsd".
     */

	public static void xmain(String[] args) {
		if (args.length < 1) {
			System.err.println("usage: XSLoader <xpath-expr>");
			return;
		}
		debug ("xltest " + args[0]);
		String[] l = getSummaryElements("schema.xsd");
		if (null == l) {
			System.out.println("got nothin!");
			return;
		}
		for (int i = 0; i < l.length; i++) {
			System.out.println("list[" + i + "]: " + l[i]);
		}
	}

	public static void main(String[] args) {
		if (args.length < 6) {
			System.err.println(
				"usage: XSLoader <ddn> <xml-data> <schema> <edx.xsd> <ivn>");
			System.exit(-1);	
		}
		try {
			File f = new File(args[1] + ".xsloader.log");
			PrintStream ps = new PrintStream(new FileOutputStream(f));
			System.setOut(ps);
			System.setErr(ps);
			XSLoader loader = new XSLoader();
			debug( "Loading XML document");
			loader.loadXML(args[0],args[1],args[2],args[3],args[5],args[4]);
			debug( "XML document load completed");

			if (f != null && f.exists() && f.length() < 1) {
				f.deleteOnExit();
			}
		} catch(Exception ex) {
			ex.printStackTrace(System.out);
			System.exit(-2);
		}
		System.exit(0);
	}
}
