/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.pdom.collection;

import com.infonyte.ds.DataServerException;
import com.infonyte.ds.fds.FileDataServerFactory;
import com.infonyte.pdom.PDOMParserFactory;
import com.infonyte.pdom.StoreDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A collection of documents with indices over their nodes, kept in a folder: collection.properties names
 * the documents (doc-N.xml) and the indices (index-K.txt, one "key TAB node id" line an entry). A node's id is
 * its document's number (from 1) times 2^32 plus its position (from 1) among the document's elements.
 */
public class PDOMCollection
{
    static final String PROPERTIES = "collection.properties";
    static final String LOCK = "__pdom_collection__.lock";

    /** The collection whose nodes were served last, for nodes that are copies. */
    static PDOMCollection current;

    private final File dir;
    private final File lock;
    private final Properties props = new Properties();
    private final ArrayList indices = new ArrayList();
    private final HashMap documents = new HashMap();
    private final FileDataServerFactory fds = new FileDataServerFactory();

    PDOMCollection(File dir, File lock) throws IOException
    {
        this.dir = dir;
        this.lock = lock;
        FileInputStream in = new FileInputStream(new File(dir, PROPERTIES));
        try
        {
            props.load(in);
        }
        finally
        {
            in.close();
        }
        int count = Integer.parseInt(props.getProperty("indices", "0"));
        for (int k = 0; k < count; k++)
        {
            Index index = new Index(props.getProperty("index." + k + ".name"),
                                    props.getProperty("index." + k + ".domain"),
                                    props.getProperty("index." + k + ".keySelector"));
            BufferedReader r = new BufferedReader(new FileReader(new File(dir, "index-" + k + ".txt")));
            try
            {
                for (String line; (line = r.readLine()) != null;)
                {
                    int tab = line.indexOf('\t');
                    index.add(URLDecoder.decode(line.substring(0, tab), "UTF-8"), Long.parseLong(line.substring(tab + 1)));
                }
            }
            finally
            {
                r.close();
            }
            indices.add(index);
        }
        current = this;
    }

    public FileDataServerFactory getFileDataServerFactory()
    {
        return fds;
    }

    public Index[] getIndices()
    {
        return (Index[]) indices.toArray(new Index[indices.size()]);
    }

    public Vector getIndexNames()
    {
        Vector names = new Vector();
        for (int k = 0; k < indices.size(); k++)
            names.add(((Index) indices.get(k)).name);
        return names;
    }

    public Index getIndex(String name)
    {
        for (int k = 0; k < indices.size(); k++)
            if (((Index) indices.get(k)).name.equals(name))
                return (Index) indices.get(k);
        return null;
    }

    /** Adds an index of the nodes the domain XPath selects, keyed by the key-selector XPath; an index of that name stays. */
    public void addMVDataIndex(String name, String type, short keyLength, short valueLength,
                               String domain, String domainURI, String keySelector, String keySelectorURI)
        throws DataServerException
    {
        if (getIndex(name) != null)
            return;
        Index index = new Index(name, domain, keySelector);
        int count = documentCount();
        for (int d = 1; d <= count; d++)
            index(index, d, document(d));
        indices.add(index);
        save();
    }

    /** Stores the document and adds its nodes to every index. */
    public void addDocument(String name, InputSource source) throws DataServerException
    {
        Document document;
        try
        {
            document = parser().parse(source);
        }
        catch (Exception e)
        {
            throw new DataServerException(name, e);
        }
        int d = documentCount() + 1;
        File file = new File(dir, "doc-" + d + ".xml");
        try
        {
            TransformerFactory.newDefaultInstance().newTransformer()
                .transform(new DOMSource(document), new StreamResult(file));
        }
        catch (Exception e)
        {
            throw new DataServerException(file.toString(), e);
        }
        props.setProperty("documents", Integer.toString(d));
        props.setProperty("document." + d + ".name", name);
        ((StoreDocument) document).owner = this;
        documents.put(Integer.valueOf(d), elements(document));
        for (int k = 0; k < indices.size(); k++)
            index((Index) indices.get(k), d, document);
        save();
    }

    /**
     * Visits the nodes of the index in key order: mode 2 those of key1, mode 4 all, mode 5 those whose key
     * lies from key1 to key2.
     */
    public void acceptNodesFromIndex(String name, int mode, String key1, String key2, Index.NodeVisitor visitor)
    {
        Index index = getIndex(name);
        if (index == null)
            throw new IllegalArgumentException("no index " + name);
        Map keys;
        if (mode == 2)
            keys = index.keys.containsKey(key1) ? index.keys.subMap(key1, true, key1, true) : new HashMap();
        else if (mode == 5)
            keys = key1.compareTo(key2) <= 0 ? index.keys.subMap(key1, true, key2, true) : new HashMap();
        else
            keys = index.keys;
        PDOMCollectionSource source = new PDOMCollectionSource(this);
        for (Iterator it = keys.values().iterator(); it.hasNext();)
        {
            ArrayList ids = (ArrayList) it.next();
            for (int i = 0; i < ids.size(); i++)
                visitor.visit(source, ((Long) ids.get(i)).longValue());
        }
    }

    /** The collection holding the node; for a copy of a stored node, the one that served nodes last. */
    public static PDOMCollection getPDOMCollection(Node node)
    {
        Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
        if (doc instanceof StoreDocument && ((StoreDocument) doc).owner instanceof PDOMCollection)
            return (PDOMCollection) ((StoreDocument) doc).owner;
        return current;
    }

    public void release()
    {
        if (lock != null)
            lock.delete();
    }

    Node node(long nodeId)
    {
        int d = (int) (nodeId >>> 32);
        int position = (int) nodeId;
        try
        {
            ArrayList elements = (ArrayList) documents.get(Integer.valueOf(d));
            if (elements == null)
                documents.put(Integer.valueOf(d), elements = elements(document(d)));
            return (Node) elements.get(position - 1);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("no node " + nodeId, e);
        }
    }

    private int documentCount()
    {
        return Integer.parseInt(props.getProperty("documents", "0"));
    }

    private Document document(int d) throws DataServerException
    {
        ArrayList elements = (ArrayList) documents.get(Integer.valueOf(d));
        if (elements != null)
            return ((Node) elements.get(0)).getOwnerDocument();
        File file = new File(dir, "doc-" + d + ".xml");
        try
        {
            Document document = parser().parse(new InputSource(file.toURI().toString()));
            ((StoreDocument) document).owner = this;
            return document;
        }
        catch (Exception e)
        {
            throw new DataServerException(file.toString(), e);
        }
    }

    /** Stored documents are parsed namespace aware. */
    private static com.infonyte.pdom.PDOMParser parser() throws Exception
    {
        PDOMParserFactory factory = new PDOMParserFactory();
        factory.getSAXParserFactory().setNamespaceAware(true);
        return factory.newParser();
    }

    private static ArrayList elements(Document document)
    {
        ArrayList list = new ArrayList();
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
            list.add(all.item(i));
        return list;
    }

    private void index(Index index, int d, Document document) throws DataServerException
    {
        try
        {
            ArrayList elements = elements(document);
            IdentityHashMap positions = new IdentityHashMap();
            for (int i = 0; i < elements.size(); i++)
                positions.put(elements.get(i), Integer.valueOf(i + 1));
            XPath xpath = XPathFactory.newDefaultInstance().newXPath();
            NodeList nodes = (NodeList) xpath.evaluate(index.domain, document, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Integer position = (Integer) positions.get(nodes.item(i));
                if (position != null)
                    index.add(xpath.evaluate(index.keySelector, nodes.item(i)),
                              ((long) d << 32) | position.intValue());
            }
        }
        catch (Exception e)
        {
            throw new DataServerException("index " + index.name, e);
        }
    }

    private void save() throws DataServerException
    {
        try
        {
            props.setProperty("indices", Integer.toString(indices.size()));
            for (int k = 0; k < indices.size(); k++)
            {
                Index index = (Index) indices.get(k);
                props.setProperty("index." + k + ".name", index.name);
                props.setProperty("index." + k + ".domain", index.domain);
                props.setProperty("index." + k + ".keySelector", index.keySelector);
                PrintWriter w = new PrintWriter(new File(dir, "index-" + k + ".txt"), "UTF-8");
                for (Iterator it = index.keys.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry e = (Map.Entry) it.next();
                    ArrayList ids = (ArrayList) e.getValue();
                    for (int i = 0; i < ids.size(); i++)
                        w.println(URLEncoder.encode((String) e.getKey(), "UTF-8") + "\t" + ids.get(i));
                }
                w.close();
            }
            FileOutputStream out = new FileOutputStream(new File(dir, PROPERTIES));
            try
            {
                props.store(out, "Infonyte PDOM stand-in collection");
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw new DataServerException(dir.toString(), e);
        }
    }
}
