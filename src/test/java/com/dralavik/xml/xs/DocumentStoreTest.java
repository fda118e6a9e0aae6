/*
 * Tests the XS document store on the example statements under examples/xs. Once per class, load()
 * copies statements.xml into a temp home and runs XSLoader's main in a separate JVM to load it as
 * volume 7 of BILLS. It then points edx.home in this JVM at the same home. The tests check the
 * markup the Validator adds, the .xir file and the store queries left by the load, an in-process
 * load as volume 9, and rendering and refusals through XSCP.getDocument.
 */
package com.dralavik.xml.xs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Markup, loading and rendering of the example statements (examples/xs). */
class DocumentStoreTest
{
    @TempDir
    static Path home;

    private static final String RENDER = new File("examples/xs/render.xsl").getAbsolutePath();
    /**
     * Passed to getDocument; its title appears in the rendered heading "Account 1001 (January)".
     */
    private static final String HINTS = "<hints><title>January</title></hints>";

    /** Loads the example statements as volume 7 of BILLS by the loader's main, as XSCP forks it. */
    @BeforeAll
    static void load() throws Exception
    {
        Path data = home.resolve("statements.xml");
        Files.copy(new File("examples/xs/statements.xml").toPath(), data);
        // The child uses this JVM's java binary and classpath, with edx.home set to the temp home.
        // Its arguments are the DDN, the data file, the statement schema, edx.xsd, volume "7" and
        // the index stylesheet.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "-Dedx.home=" + home, XSLoader.class.getName(),
            "BILLS", data.toString(), new File("examples/xs/statement.xsd").getAbsolutePath(),
            new File("edx-home/config/edx.xsd").getAbsolutePath(), "7",
            new File("edx-home/config/ExtractIndexes.xsl").getAbsolutePath())
            .redirectErrorStream(true).start();
        // Output, with stderr merged in, is read to the end before waitFor, so the child cannot
        // block on a full pipe; it becomes the message if the exit code is not 0.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        // Set only after the child has finished, so code in this JVM that reads edx.home sees the
        // home the loader filled.
        System.setProperty("edx.home", home.toString());
    }

    @Test
    void marksUpADataFileFromItsSchema() throws Exception
    {
        Path out = home.resolve("marked.xml");
        // Marked up as volume "9", so every key below begins with 9_000000.
        new Validator("examples/xs/statement.xsd").markup("examples/xs/statements.xml", "9", "examples/xs/statement.xsd",
                                                        "edx-home/config/edx.xsd", out.toString());
        String xml = new String(Files.readAllBytes(out), "UTF-8");
        assertTrue(xml.contains("<statement currency=\"USD\" edx-doc-id=\"9_000000\""), xml);
        assertTrue(xml.contains("<account edx-primary-key=\"1001\">1001</account>"), xml);
        assertTrue(xml.contains("<date edx-doc-date=\"2024-01-31\">"), xml);
        assertTrue(xml.contains("<transaction edx-transaction-page-key=\"9_000000_-1_0_000001\">"), xml);
        // The amount key ends in 8000009999: an 8, then 9999 hundredths padded to nine digits, the
        // same form as the currency keys in TypeHandlerTest.
        assertTrue(xml.contains("<amount edx-amount-sort-key=\"9_000000_-1_0_8000009999\">99.99</amount>"), xml);
        // The ampersand stays escaped in the written XML.
        assertTrue(xml.contains("<desc>Coffee &amp; cake</desc>"), xml);
    }

    @Test
    void theLoaderWritesTheStoreAndTheXir() throws Exception
    {
        // The loader writes the .xir next to the data file, named after it.
        String xir = new String(Files.readAllBytes(home.resolve("statements.xml.xir")), "UTF-8");
        assertTrue(xir.contains("<key max-length=\"4\">1001</key>"), xir);
        assertTrue(xir.contains("<docdate max-length=\"10\">2024-02-29</docdate>"), xir);
        assertTrue(xir.contains("<index-field name=\"total\" max-length=\"255\">129.49</index-field>"), xir);
        // Volume 7 holds two statements; the second, 7_000001, has document date 2024-02-29.
        assertEquals(2, XSCP.getStatementCount("BILLS", 7));
        assertEquals("2024-02-29", XSCP.getDocDate("BILLS", "7_000001"));
        String[][] emails = XSCP.getEmailList("BILLS", 7, 0, 5);
        // Row 1 is the second statement: account key 1002 and document id 7_000001.
        assertEquals("1002", emails[1][0]);
        assertEquals("7_000001", emails[1][1]);
    }

    @Test
    void countsTheStatementsOfAVolumeWhoseNextNumberIsLonger() throws Exception
    {
        // A separate copy, so this load as volume 9 writes its own .xir rather than overwriting
        // the one from volume 7.
        Path data = home.resolve("statements9.xml");
        Files.copy(new File("examples/xs/statements.xml").toPath(), data);
        new XSLoader().loadXML("BILLS", data.toString(), new File("examples/xs/statement.xsd").getAbsolutePath(),
                               new File("edx-home/config/edx.xsd").getAbsolutePath(),
                               new File("edx-home/config/ExtractIndexes.xsl").getAbsolutePath(), "9");
        assertEquals(2, XSCP.getStatementCount("BILLS", 9));
    }

    @Test
    void rendersAStatementWithItsPagesAndSortedLines() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XSCP.getDocument("BILLS", "7_000000", HINTS, new String[] {"1001"}, RENDER, "", out);
        // The heading comes first, then the lines as pages in document order, then again sorted by
        // amount from highest to lowest.
        assertEquals("Account 1001 (January)\npage: Coffee & cake\npage: Books\n"
                     + "by amount: 99.99\nby amount: 25.00\nby amount: 4.50\n", out.toString("UTF-8"));
    }

    @Test
    void anotherAccountsKeyOrAMissingDocumentIsNotServed()
    {
        Exception e = assertThrows(Exception.class, () -> XSCP.getDocument("BILLS", "7_000000", HINTS,
            new String[] {"1002"}, RENDER, "", new ByteArrayOutputStream()));
        assertEquals("not-authorized", e.getMessage());
        // A document missing from the volume gets the same "not-authorized" message as another
        // account's key, so the two cases look alike to the caller. A DDN that was never loaded
        // gives "not-available" instead.
        e = assertThrows(Exception.class, () -> XSCP.getDocument("BILLS", "7_000042", HINTS,
            new String[] {"1001"}, RENDER, "", new ByteArrayOutputStream()));
        assertEquals("not-authorized", e.getMessage());
        e = assertThrows(Exception.class, () -> XSCP.getDocument("STATEMENTS", "3_000000", HINTS,
            new String[] {"1001"}, RENDER, "", new ByteArrayOutputStream()));
        assertTrue(e.getMessage().startsWith("not-available"), e.getMessage());
    }
}
