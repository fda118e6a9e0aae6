/*
 * Checks that a 1000-byte RingBuffer carries 100000 bytes from a writer thread to the reading test
 * thread in order and unchanged.
 */
package com.dralavik.eds.dio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class RingBufferTest
{
    @Test
    void pipesMoreThanItsSizeFromOneThreadToAnother() throws Exception
    {
        final byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 31);
        RingBuffer ring = new RingBuffer(1000);
        InputStream in = ring.getInputStream();
        final OutputStream out = ring.getOutputStream();
        Thread writer = new Thread(() -> {
            try
            {
                // Chunks of 777 match neither the ring's 1000 nor the reader's 500, so writes and
                // reads wrap at shifting points; the 129th chunk holds the last 544 bytes.
                for (int i = 0; i < data.length; i += 777)
                    out.write(data, i, Math.min(777, data.length - i));
                out.close();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buf = new byte[500];
        // This loop ends only at -1, so it relies on the writer's close.
        for (int n; (n = in.read(buf, 0, buf.length)) != -1;)
            read.write(buf, 0, n);
        writer.join();
        assertArrayEquals(data, read.toByteArray());
    }
}
