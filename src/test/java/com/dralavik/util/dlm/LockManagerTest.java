/*
 * Checks the lock manager's version handshake on an empty temp folder. A reader lock is refused
 * with DLMNeedsUpdateException until syncVersion runs. It is refused again once a writer lock has
 * been taken and released, until the next sync.
 */
package com.dralavik.util.dlm;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockManagerTest
{
    @TempDir
    Path dir;

    @Test
    void aWriterMakesReadersSyncTheVersionFirst() throws Exception
    {
        File store = dir.toFile();
        assertThrows(DLMNeedsUpdateException.class, () -> LockManager.getReaderLock(store));

        LockManager.syncVersion(store);
        ILock read = LockManager.getReaderLock(store);
        assertNotNull(read);
        read.release();

        Thread.sleep(50);
        ILock write = LockManager.getWriterLock(store);
        write.release();
        assertThrows(DLMNeedsUpdateException.class, () -> LockManager.getReaderLock(store));

        LockManager.syncVersion(store);
        LockManager.getReaderLock(store).release();
    }
}
