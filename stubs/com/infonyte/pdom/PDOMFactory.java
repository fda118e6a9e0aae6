/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.pdom;

import com.infonyte.ds.DataServerException;
import com.infonyte.ds.fds.FileDataServerFactory;

import java.io.File;
import java.io.FileInputStream;

/** Opens and creates single-document stores. */
public class PDOMFactory
{
    public PDOMFactory(FileDataServerFactory fds)
    {
    }

    public PDOM create(File f) throws DataServerException
    {
        return new PDOM(f, new StoreDocument());
    }

    public PDOM open(File f) throws DataServerException
    {
        PDOM pdom = new PDOM(f, null);
        try
        {
            FileInputStream in = new FileInputStream(f);
            try
            {
                new PDOMParser(true).parse(in, pdom);
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            throw new DataServerException(f.toString(), e);
        }
        return pdom;
    }
}
