/*
 * A Properties table that can be copied from another table and turned into, or rebuilt from, a
 * byte array of key=value lines. serialize writes the table's own entries as ISO-8859-1 text with
 * backslash escapes. deserialize hands the bytes back to Properties.load.
 */
package com.dralavik.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Properties;

public class PropertiesEx extends Properties
{

    public PropertiesEx()
    {
    }

    public PropertiesEx(Properties properties)
    {
        // propertyNames also yields keys from the source's defaults, so those keys are copied in
        // as ordinary entries.
        Enumeration enumeration = properties.propertyNames();
        while(enumeration.hasMoreElements()) 
        {
            String key = (String)enumeration.nextElement();
            put(key, properties.getProperty(key));
        }
    }

    public byte[] serialize()
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        // Properties.load reads bytes as ISO-8859-1, so writing in the same charset keeps
        // serialize and deserialize in step.
        OutputStreamWriter outputstreamwriter = new OutputStreamWriter(bytearrayoutputstream, "8859_1");
        // keys() lists only this table's own entries. A key or value that is not a String fails
        // the casts with ClassCastException.
        for(Enumeration enumeration = keys(); enumeration.hasMoreElements();)
        {
            String key = (String)enumeration.nextElement();
            String value = (String)get(key);
            outputstreamwriter.write(escape(key) + "=" + escape(value) + "\n");
        }

        // Closing flushes the writer's buffered text into the byte stream; reading the array
        // before this point could miss entries.
        outputstreamwriter.close();
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Escapes backslash, colon, equals sign and line breaks so that each entry stays one parseable
     * line; for example, a=b:c becomes a\=b\:c.
     */
    private static String escape(String s)
    {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
            case '\\': sb.append("\\\\"); break;
            case ':': sb.append("\\:"); break;
            case '=': sb.append("\\="); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void deserialize(byte bytes[])
        throws IOException
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
        // load adds to the current entries: equal keys are replaced and all other keys are kept.
        load(bytearrayinputstream);
        bytearrayinputstream.close();
    }
}
