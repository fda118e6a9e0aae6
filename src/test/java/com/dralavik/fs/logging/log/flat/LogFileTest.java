/*
 * Logs twelve records through LogFile.getLog, with LOG_HOME set to a temporary directory and
 * MAXBYTES set to 100. It then checks that earlier records were moved to edx.log.BACKUP, record 0
 * is gone from edx.log, and edx.log ends with the last record.
 */
package com.dralavik.fs.logging.log.flat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileTest
{
    @TempDir
    Path dir;

    @Test
    void rollsOverToTheBackupPastItsSize() throws Throwable
    {
        System.setProperty("LOG_HOME", dir.toString());
        System.setProperty("MAXBYTES", "100");
        for (int i = 0; i < 12; i++)
            LogFile.getLog().log("record number " + i + "\n");

        String current = new String(Files.readAllBytes(dir.resolve("edx.log")));
        String backup = new String(Files.readAllBytes(dir.resolve("edx.log.BACKUP")));
        assertTrue(current.endsWith("record number 11\n"), current);
        // 17 is the length of 'record number 11\n', so the current file may exceed 100 bytes by at
        // most the record last written.
        assertTrue(current.length() <= 100 + 17, current);
        assertTrue(backup.length() > 100 && backup.contains("record number"), backup);
        assertTrue(!current.contains("record number 0\n"), current);
        System.clearProperty("MAXBYTES");
        System.clearProperty("LOG_HOME");
    }
}
