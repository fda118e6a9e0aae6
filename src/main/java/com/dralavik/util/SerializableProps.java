/*
 * Converts a properties table to and from a byte array in the standard Properties file format,
 * using store and load. Because store starts its output with a timestamp comment line, two
 * serializations of the same content can differ in their bytes.
 */
package com.dralavik.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/*
  SerializableProps serializes itself into a Properties file binary blob.
*/
public class SerializableProps extends Properties {

    public SerializableProps() {
    }

    public SerializableProps(Properties props){

       // Loop through incoming properties and copy each into this.
       Enumeration names = props.propertyNames();
       while (names.hasMoreElements()) {
           String key = (String)names.nextElement();
           // Keys from the source's defaults are included, because propertyNames lists them too.
           put(key,props.getProperty(key));
       }

    }

    public byte[] serialize()
      throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

        // A null comment omits the comment line, but store still writes the timestamp line.
        // Characters outside ISO-8859-1 are escaped so that load can read them back.
        this.store(baos,null);

        baos.close();
        return baos.toByteArray();
    }

    public void deserialize(byte[] b)
      throws IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        // load adds to the existing entries: equal keys are replaced and all other keys are kept.
        this.load(bais);
        bais.close();
    }
}
