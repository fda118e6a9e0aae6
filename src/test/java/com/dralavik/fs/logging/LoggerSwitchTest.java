/*
 * Each test starts a child JVM with the current java.home and class path, sets one switch property
 * to true, and runs this class's main. That main makes one warning log call and prints the text
 * the call returns. The test then reads the child's merged output and exit code. With System.out
 * the formatted item appears next to main's line; with off, main's line is all that is printed.
 */
package com.dralavik.fs.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavik.services.log.Log;

import java.io.File;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * The switches that send log calls to System.out, or nowhere, instead of the topic; each is read once per
 * JVM, so each case runs in a JVM of its own.
 */
class LoggerSwitchTest
{
    public static void main(String[] args)
    {
        System.out.println("returned: " + Log.logWarn("CLISCH", 9, new String[] {"nightly", "DDN1"}));
    }

    private static String run(String property) throws Exception
    {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "-D" + property + "=true", LoggerSwitchTest.class.getName())
            .redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        String out = new String(in.readAllBytes());
        // All output is read before waitFor, so the child cannot stall on a full pipe; a nonzero
        // exit fails the test and shows that output.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void systemOutPrintsTheItemInsteadOfPublishingIt() throws Exception
    {
        String out = run("com.dralavik.fs.logging.System.out");
        assertTrue(out.contains("WARNING\t\tJob nightly is not defined for DDN DDN1."), out);
        assertTrue(out.contains("returned: Job nightly is not defined for DDN DDN1."), out);
    }

    @Test
    void offSwallowsEveryLogCall() throws Exception
    {
        String out = run("com.dralavik.fs.logging.off");
        assertEquals("returned: Job nightly is not defined for DDN DDN1.", out.trim());
    }
}
