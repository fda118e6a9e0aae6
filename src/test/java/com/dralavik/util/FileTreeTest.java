/*
 * Tests the file tree utilities in a JUnit temp folder. FileUtility reads a folder into a Node
 * tree. copy and delete return an IFileTransaction, which must report canCommit before commit does
 * the work on disk. Copy and pack take a target node linked to the source node. The copy lands
 * inside the target under the source folder's own name. The tests also cover bulk delete, reading
 * a packed zip back, and moving a file into a history_ folder beside it.
 */
package com.dralavik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralavik.util.linkedtree.Node;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTreeTest
{
    @TempDir
    Path dir;

    /**
     * Parent folders are made first, so nested paths such as src/sub/b.txt can be written. The
     * text is stored as UTF-8.
     */
    private File write(String path, String text) throws Exception
    {
        File f = dir.resolve(path).toFile();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    void copiesATreeIntoATargetFolder() throws Exception
    {
        write("src/a.txt", "alpha");
        write("src/sub/b.txt", "beta");
        FileUtility fu = new FileUtility(Node.getDefaultTreeBuilder());
        Node source = fu.createFilePathNode(dir.resolve("src").toString());
        // read must succeed before the node has children to copy.
        assertTrue(fu.read(source));
        assertTrue(fu.validate(source));
        Node target = fu.createFilePathNode(dir.resolve("dst").toString());
        // The target folder is made on disk only after its node has been created from the path.
        dir.resolve("dst").toFile().mkdir();
        // Linking the target to the source gives copy both ends: what to copy and where.
        target.setLinkedNode(source);

        IFileTransaction tx = fu.copy(target);
        assertTrue(tx.canCommit());
        tx.commit();

        // The files appear under dst/src, so the source folder itself is copied into the target,
        // not just its contents.
        assertEquals("beta", new String(Files.readAllBytes(dir.resolve("dst/src/sub/b.txt"))));
        assertEquals("alpha", new String(Files.readAllBytes(dir.resolve("dst/src/a.txt"))));
    }

    @Test
    void deleteRemovesTheTreeAndReadRebuildsIt() throws Exception
    {
        write("old/x/y.txt", "y");
        FileUtility fu = new FileUtility(Node.getDefaultTreeBuilder());
        Node tree = fu.createFilePathNode(dir.resolve("old").toString());
        assertTrue(fu.read(tree));
        // Children are reached by name one level at a time; y.txt exists only under x, not
        // directly under old.
        assertTrue(tree.child("x").child("y.txt") != null);
        assertNull(tree.child("y.txt"));
        IFileTransaction tx = fu.delete(tree);
        assertTrue(tx.canCommit());
        tx.commit();
        assertFalse(dir.resolve("old/x/y.txt").toFile().exists());

        // a bulk delete removes the folder and only empty parent folders
        write("bulk/keep.txt", "k");
        // gone is bulk/sub, the parent folder of gone.txt, not the file.
        File gone = write("bulk/sub/gone.txt", "g").getParentFile();
        fu.bulkDelete(fu.createFilePathNode(gone.getPath()));
        assertFalse(gone.exists());
        // keep.txt survives, so bulk is kept and only sub is removed.
        assertTrue(dir.resolve("bulk/keep.txt").toFile().exists());
    }

    @Test
    void packsATreeIntoAZipAndReadsItBack() throws Exception
    {
        write("src/a.txt", "alpha");
        write("src/sub/b.txt", "beta");
        FileUtility fu = new FileUtility(Node.getDefaultTreeBuilder());
        Node source = fu.createFilePathNode(dir.resolve("src").toString());
        fu.read(source);
        ArchiveUtility au = new ArchiveUtility(Node.getDefaultTreeBuilder());
        Node zip = fu.createFilePathNode(dir.resolve("out.zip").toString());
        zip.setLinkedNode(source);
        // On failure, the node's validation message becomes the assertion text.
        assertTrue(au.pack(zip), zip.getValidationMessage());

        // The zip is read through a new node for the same path. A nested b.txt among the
        // descendants shows the subfolder was packed.
        Node contents = au.readArchive(fu.createFilePathNode(dir.resolve("out.zip").toString()));
        StringBuffer names = new StringBuffer();
        for (com.dralavik.util.linkedtree.NodeIterable it = contents.descendants(); it.hasNext();)
            names.append(it.next().name()).append(' ');
        assertTrue(names.toString().contains("b.txt"), names.toString());
    }

    @Test
    void movesAFileToTheMonthsHistoryFolder() throws Exception
    {
        File f = write("in/report.txt", "r");
        // The history folder is made inside the file's own folder, so in/ ends up holding that
        // folder and nothing else.
        ArchiveUtil.moveToHistory(f);
        assertFalse(f.exists());
        File[] hist = dir.resolve("in").toFile().listFiles();
        assertEquals(1, hist.length);
        assertTrue(hist[0].getName().startsWith("history_"));
        assertTrue(new File(hist[0], "report.txt").exists());
    }
}
