/*
 * A reader-writer lock built from two binary semaphores. The first active reader takes write_allow
 * and the last reader releases it, so writers wait while any reader is inside. The first waiting
 * writer takes read_allow, so new readers block until the last writer finishes. Every start call
 * must be matched by its end call.
 */
package com.dralavik.util;

public class ReaderWriter
{

    public void startReading()
        throws InterruptedException
    {
        // read_sync1 lets only one reader at a time queue on read_allow, so a writer asking for
        // read_allow competes with at most one reader.
        synchronized(read_sync1)
        {
            read_allow.p();
            synchronized(read_sync2)
            {
                read_count++;
                if(read_count == 1L)
                    write_allow.p();
            }
            read_allow.v();
        }
    }

    public void endReading()
        throws InterruptedException
    {
        synchronized(read_sync2)
        {
            read_count--;
            if(read_count == 0L)
                write_allow.v();
        }
    }

    public void startWriting()
        throws InterruptedException
    {
        synchronized(write_sync)
        {
            write_count++;
            if(write_count == 1L)
                read_allow.p();
        }
        // Taken outside write_sync so further writers can still register while this one waits for
        // exclusive access.
        write_allow.p();
    }

    public void endWriting()
        throws InterruptedException
    {
        // Exclusive access is released before readers may be let back in.
        write_allow.v();
        synchronized(write_sync)
        {
            write_count--;
            if(write_count == 0L)
                read_allow.v();
        }
    }

    Object read_sync1;
    Object read_sync2;
    Object write_sync;
    Semaphore write_allow;
    Semaphore read_allow;
    long read_count;
    long write_count;

    public ReaderWriter()
    {
        read_sync1 = new Object();
        read_sync2 = new Object();
        write_sync = new Object();
        write_allow = new Semaphore(1, 1);
        read_allow = new Semaphore(1, 1);
        read_count = 0L;
        write_count = 0L;
    }
}
