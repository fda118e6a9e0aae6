package com.dralavik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class Base64Test
{
    @Test
    void theDecodingStreamReadsEveryByteOneAtATime() throws Exception
    {
        Base64.InputStream in = new Base64.InputStream(new ByteArrayInputStream(Base64.encode("a".getBytes())),
                                                       new Base64.Decoder());
        byte[] one = new byte[1];
        assertEquals(1, in.read(one, 0, 1));
        assertEquals('a', one[0]);
        assertEquals(-1, in.read(one, 0, 1));
    }
}
