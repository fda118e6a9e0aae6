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
        OutputStreamWriter outputstreamwriter = new OutputStreamWriter(bytearrayoutputstream, "8859_1");
        for(Enumeration enumeration = keys(); enumeration.hasMoreElements();)
        {
            String key = (String)enumeration.nextElement();
            String value = (String)get(key);
            outputstreamwriter.write(key + "=" + value + "\n");
        }

        outputstreamwriter.close();
        return bytearrayoutputstream.toByteArray();
    }

    public void deserialize(byte bytes[])
        throws IOException
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
        load(bytearrayinputstream);
        bytearrayinputstream.close();
    }
}
