/*
 * Drives the CDA command line's main with a script fed through standard input and checks what it
 * prints. The run helper swaps System.in and System.out for in-memory streams and restores them in
 * a finally block. The single test imports an LDIF file, reads and searches it, renames an entry
 * and exports to DSML. It then deletes the tree with an LDIF delete record and rebuilds it from
 * that export, checking the counts printed for each step.
 */
package com.dralavik.jndi.cda.cli;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavik.TestDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CDA command line, run by its main on a script of commands. */
class MainTest
{
    /**
     * JUnit supplies a fresh temporary directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    private static String run(String script) throws Exception
    {
        // Saved so the finally block can put both streams back even when main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try
        {
            System.setIn(new ByteArrayInputStream(script.getBytes("UTF-8")));
            // Both sides use UTF-8, so non-ASCII output decodes intact when captured is read back.
            System.setOut(new PrintStream(captured, true, "UTF-8"));
            // The arguments are the JDBC URL and user of the database that TestDatabase.create
            // builds under the name cda.
            Main.main(new String[] {"jdbc:h2:mem:cda", "sa"});
        }
        finally
        {
            System.setIn(in);
            System.setOut(out);
        }
        return captured.toString("UTF-8");
    }

    @Test
    void importsSearchesAndExportsThroughTheCommandLine() throws Exception
    {
        // The database must exist before main connects to it.
        TestDatabase.create("cda");
        Path ldif = dir.resolve("org.ldif");
        // ou=Sales names cn=Bob as manager before Bob's own record appears further down.
        Files.write(ldif, ("version: 1\n\n"
            + "dn: o=Cli\ndescription: The company\n\n"
            + "dn: ou=Sales,o=Cli\ndescription:: U2FsZXMgWsO8cmljaA==\nmanager: cn=Bob,ou=Sales,o=Cli\n\n"
            + "dn: cn=Bob,ou=Sales,o=Cli\ndescription: Sales manager\n").getBytes("UTF-8"));
        Path dsml = dir.resolve("out.dsml");
        // Syntaxes are bound before the import, because the imported values are stored under these
        // names.
        String out = run("SchemaBind description syntax STRING\n"
            + "SchemaBind manager syntax DN\n"
            + "schemabind o\nschemabind ou\nschemabind cn\n"
            + "Import " + ldif + "\n"
            + "GetAttributes ou=Sales,o=Cli\n"
            + "SearchSubTree o=Cli description \"Sales*\"\n"
            + "Rename cn=Bob,ou=Sales,o=Cli cn=Robert,ou=Sales,o=Cli\n"
            + "Export -f DSML o=Cli " + dsml + "\n"
            + "Frobnicate\n"
            + "Rename o=Cli\n");

        // a Base64 value is UTF-8 text
        assertTrue(out.contains("\tdescription: Sales Z\u00fcrich"), out);
        // the forward reference to Bob was written once Bob existed
        assertTrue(out.contains("\tmanager: cn=Bob,ou=Sales,o=Cli"), out);
        // Search results are printed relative to o=Cli and followed by a count.
        assertTrue(out.contains("ou=Sales\n") && out.contains("cn=Bob,ou=Sales\n") && out.contains("\t2 entries"), out);
        assertTrue(out.contains("\t*** Error: unknown command Frobnicate"), out);
        assertTrue(out.contains("\t*** Error: Rename <old name> <new name>"), out);
        String exported = new String(Files.readAllBytes(dsml), "UTF-8");
        // The export reflects the rename: both Bob's entry and the manager value now name
        // cn=Robert.
        assertTrue(exported.contains("<dsml:entry dn=\"cn=Robert,ou=Sales,o=Cli\">"), exported);
        assertTrue(exported.contains("<dsml:value>cn=Robert,ou=Sales,o=Cli</dsml:value>"), exported);

        // destroyed by an LDIF delete record, the tree reads back from the export
        Path delete = dir.resolve("delete.ldif");
        Files.write(delete, "dn: o=Cli\nchangetype: delete\n".getBytes("UTF-8"));
        // The second run reconnects to the same database, so the delete record acts on the tree
        // left by the first run.
        String again = run("Import " + delete + "\n" + "Import -f DSML " + dsml + "\n"
            + "GetAttributes ou=Sales,o=Cli\n");
        // The delete record names only o=Cli, and the count reports that one node.
        assertTrue(again.contains("\tDestroyed nodes: 1"), again);
        // Three nodes come back, one for each entry in the export.
        assertTrue(again.contains("\tCreated nodes: 3"), again);
        assertTrue(again.contains("\tmanager: cn=Robert,ou=Sales,o=Cli"), again);
    }
}
