/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.pdom.collection;

import java.io.File;
import java.io.IOException;

/** Opens and creates collections: a collection is a folder holding its documents and indices. */
public class PDOMCollectionFactory
{
    private boolean locking = true;
    private boolean readOnly = false;

    public PDOMCollectionFactory()
    {
    }

    public boolean isCollectionLockingEnabled()
    {
        return locking;
    }

    public void setCollectionLockingEnabled(boolean enabled)
    {
        locking = enabled;
    }

    public void setOpenReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public PDOMCollection create(File dir) throws PDOMCollectionException
    {
        dir.mkdirs();
        try
        {
            new File(dir, PDOMCollection.PROPERTIES).createNewFile();
        }
        catch (IOException e)
        {
            throw new PDOMCollectionException(dir + ": " + e);
        }
        return open(dir);
    }

    /** The collection in the folder, or null when there is none; refused while another holds its lock. */
    public PDOMCollection open(File dir) throws PDOMCollectionException
    {
        if (!new File(dir, PDOMCollection.PROPERTIES).exists())
            return null;
        File lock = new File(dir, PDOMCollection.LOCK);
        boolean locked = false;
        if (locking)
        {
            try
            {
                if (readOnly ? lock.exists() : !lock.createNewFile())
                    throw new PDOMCollectionException(dir + " is locked");
            }
            catch (IOException e)
            {
                throw new PDOMCollectionException(dir + ": " + e);
            }
            locked = !readOnly;
        }
        try
        {
            return new PDOMCollection(dir, locked ? lock : null);
        }
        catch (IOException e)
        {
            throw new PDOMCollectionException(dir + ": " + e);
        }
    }
}
