/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.pdom;

import com.infonyte.ds.DataServerException;

import java.io.File;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** One document kept in one file. */
public class PDOM
{
    private final File file;
    Document document;

    PDOM(File file, Document document)
    {
        this.file = file;
        this.document = document;
    }

    public Document getDocument()
    {
        return document;
    }

    public void release()
    {
        document = null;
    }

    /** Writes the document to its file. */
    public void commitAndClose() throws DataServerException
    {
        write(document, file);
        release();
    }

    static void write(Document document, File file) throws DataServerException
    {
        try
        {
            TransformerFactory.newDefaultInstance().newTransformer()
                .transform(new DOMSource(document), new StreamResult(file));
        }
        catch (Exception e)
        {
            throw new DataServerException(file.toString(), e);
        }
    }
}
