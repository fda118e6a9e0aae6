/*
 * Wraps an object so that Java serialization stores it as a best-compression, single-entry zip of
 * its serialized bytes. writeObject fills _compData before writing the default fields, and
 * readObject reads them back and then unpacks the entry into _data.
 */
package com.dralavik.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class CompSerializer implements java.io.Serializable
{
    /**
     * Transient, so only the compressed bytes reach the outer stream.
     */
    transient private Object _data;
    private byte[] _compData;

    public void setData(Object data) {
	_data = data;
    }

    public Object getData() {
	return _data;
    }

    private void writeObject(java.io.ObjectOutputStream out)
	throws IOException
    {
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	java.util.zip.ZipOutputStream zos =
		new java.util.zip.ZipOutputStream(bos);
	zos.setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
	java.util.zip.ZipEntry x = new java.util.zip.ZipEntry("X");
	zos.putNextEntry(x);

	java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(zos);
	oos.writeObject(_data);
	oos.flush();
	// Closing the zip stream finishes the compressed entry and the zip directory before the bytes
	// are copied out.
	zos.close();
	_compData = bos.toByteArray();

	out.defaultWriteObject();
    }

    private void readObject(java.io.ObjectInputStream in)
	throws IOException, ClassNotFoundException
    {
	in.defaultReadObject();

	java.util.zip.ZipInputStream zis =
	    new java.util.zip.ZipInputStream(new ByteArrayInputStream(_compData));

        zis.getNextEntry();
        ObjectInputStream oin = new ObjectInputStream(zis);

        _data = oin.readObject();
        zis.close();
        // The compressed copy is released once decoded; it is rebuilt on the next write.
        _compData = null;
    }
}
