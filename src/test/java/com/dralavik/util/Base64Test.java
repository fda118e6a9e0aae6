/*
 * Checks Base64 in streaming and array form. A decoding stream must return a single byte through a
 * one-byte buffer and then -1. An encoding stream must give the same text for read buffers of 1 to
 * 4 bytes. Chars above 0x7F must survive encode(char[]) and decode.
 */
package com.dralavik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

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

    @Test
    void encodesThroughASmallBufferAndDecodesByteValuedChars() throws Exception
    {
        // Buffers of 1 to 3 bytes are shorter than one four-character output group, so the stream
        // has to hand out a group across several reads. A buffer of 4 holds a whole group.
        for (int len = 1; len <= 4; len++)
        {
            Base64.InputStream in = new Base64.InputStream(new ByteArrayInputStream("some text.".getBytes()),
                                                           new Base64.Encoder());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] small = new byte[len];
            for (int n; (n = in.read(small, 0, len)) != -1;)
                out.write(small, 0, n);
            assertEquals("c29tZSB0ZXh0Lg==", out.toString(), "buffer of " + len);
        }
        assertEquals("a\u00e9", new String(Base64.decode(Base64.encode("a\u00e9".toCharArray()))));
    }
}
