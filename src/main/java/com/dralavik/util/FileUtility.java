/*
 * Maps directory trees on disk onto Node trees whose keys are file paths, and reads, validates,
 * copies and deletes those paths. read rebuilds a node's children from the files found under its
 * key, and validate checks that every descendant key exists. copy and delete return a
 * FileTransactionContext that is driven through canCommit, then commit, or rollback. Deletion
 * first renames each file and childless directory to its path plus a random suffix, then deletes
 * the suffixed paths, or renames them back on rollback. Copying creates missing folders and writes
 * files from each leaf's linked node. Both rollbacks undo only nodes whose selection status was
 * set to SELECTED along the way.
 */
package com.dralavik.util;

import com.dralavik.util.linkedtree.Container;
import com.dralavik.util.linkedtree.ITreeBuilder;
import com.dralavik.util.linkedtree.Leaf;
import com.dralavik.util.linkedtree.Node;
import com.dralavik.util.linkedtree.NodeIterable;
import com.dralavik.util.linkedtree.TreeBuilderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.InvalidNameException;
import javax.transaction.RollbackException;

/**
 * This uses linked node structure and performs copy, delete, validate and read on files.
 * The tree which was provided is the source content whereas the selected nodes are the target.
 * Valid leaf nodes must have a key which is identical to the absolute path of the leaf file.
 */


public class FileUtility {
    /**
     * Status strings stored by FileTransactionContext; its methods compare against them with
     * equals to choose the delete or copy path.
     */
    private static final String DELETE = "DELETE";
    private static final String COPY = "COPY";
    /**
     * Supplies new nodes only to createNodes, which read uses to rebuild the tree from disk.
     */
    private ITreeBuilder nodeBuilder;

    public FileUtility(ITreeBuilder nodeBuilder) {
        this.nodeBuilder = nodeBuilder;
    }

    public IFileTransaction copy(Node transactionNode) {
        return new FileTransactionContext(transactionNode, COPY);
    }

    /**
     * For each childless Container, takes the subtree of its linked node, sets every Leaf in it to
     * link to itself, and adds that subtree under the container. Containers that already have
     * children are descended into instead. A CloneNotSupportedException marks the container
     * INVALID and returns false.
     */
    protected boolean createTargetTree(Node rootNode) {
        boolean toContinue = true;
        if (rootNode instanceof Container) {
            NodeIterable nodes = rootNode.children();
            if (!nodes.hasNext()) {
                Node sourceNode = rootNode.getLinkedNode();
                if (sourceNode != null) {
                    try {
                        NodeIterable nodesToConvert = sourceNode.descendants();
                        Node NodeToConvert = null;
                        while (nodesToConvert.hasNext()) {
                            NodeToConvert = nodesToConvert.next();
                            if (NodeToConvert instanceof Leaf) {
                                NodeToConvert.setLinkedNode(NodeToConvert);
                            }
                        }
                        rootNode.addTree(sourceNode);
                    } catch (CloneNotSupportedException cnse) {
                        rootNode.setValidationStatus(ValidationStatusEnum.INVALID);
                        String msg = cnse.getMessage();
                        rootNode.setValidationMessage(msg);
                        return false;
                    }
                } else {
                    rootNode.setValidationStatus(ValidationStatusEnum.INVALID);
                    rootNode.setValidationMessage("No Linked node specified ");
                }
            } else {
                Node node;
                while (nodes.hasNext()) {
                    node = nodes.next();
                    createTargetTree(node);
                }
            }
        }
        return toContinue;
    }

    /**
     * Deletes from disk every descendant marked SELECTED, which copyTree does only for folders it
     * created and files it wrote, so paths that existed before the copy are left alone. The first
     * IOException from deleteRecurse stops the walk and returns false.
     */
    protected boolean copyRollback(Node rootNode) {
        NodeIterable nodes = rootNode.descendants();
        Node node = null;
        File f = null;
        String key = null;
        while (nodes.hasNext()) {
            node = nodes.next();
            if (node.getSelectionStatus().equals(SelectionStatusEnum.SELECTED)) {
                key = node.getKey().toString();
                f = new File(key);
                if (f.exists()) {
                    File[] filesToDelete = new File[]{f};
                    try {
                        deleteRecurse(filesToDelete);
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public IFileTransaction delete(Node transactionNode) {
        return new FileTransactionContext(transactionNode, DELETE);
    }

    /**
     * Deletes the key's path and everything beneath it; see del for how failures are handled.
     */
    public boolean deleteBulk(Node rootNode) {
        String key = rootNode.getKey().toString();
        File f = new File(key);
        return del(f);
    }

    /**
     * Depth-first: children are removed before their directory, because File.delete fails on a
     * non-empty directory. Exceptions while listing are swallowed, and the result is only whether
     * f itself was deleted.
     */
    private boolean del(File f) {
        try {
            if (f.isDirectory()) {
                File[] f1 = f.listFiles();
                if (f1 != null && f1.length > 0) {
                    for (int i = 0; i < f1.length; i++) {
                        del(f1[i]);
                    }
                }
            }
        } catch (Exception e) {

        }
        return f.delete();
    }

    /**
     * Both slash styles are first turned into the platform separator. After the key's path is
     * deleted, the parent and then the grandparent directory are also removed, each only if it is
     * already empty. For example, "a/b/c" deletes c, then "a/b", then "a". The key must contain at
     * least one separator for the substring calls to work.
     */
    public void bulkDelete(Node rootNode) {
        String key = rootNode.getKey().toString();
        key = key.replace('\\', File.separatorChar).replace('/', File.separatorChar);
        if (delete(new File(key))) {
            String nextKey = key.substring(0, key.lastIndexOf(File.separator));
            if (new File(nextKey).delete()) {
                nextKey = nextKey.substring(0, nextKey.lastIndexOf(File.separator));
                new File(nextKey).delete();
            }
        }
    }


    private boolean delete(File file) {
        boolean flag = false;
        File[] files;
        try {
            if (file.isDirectory()) {
                files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        flag = files[i].delete();
                    }
                }
                if (files == null || files.length == 0) {
                    flag = file.delete();
                }
            } else
                file.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * Stops at the first descendant whose path is missing, or is neither a file nor a directory,
     * and marks only that node INVALID. Nodes visited before it are marked VALID, and nodes after
     * it keep their status.
     */
    public boolean validate(Node rootNode) {
        NodeIterable nodes = rootNode.descendants();
        Node node = null;
        String key = null;
        while (nodes.hasNext()) {
            node = nodes.next();
            key = node.getKey().toString();
            try {
                File f = new File(key);
                if (!f.exists() || !(f.isDirectory() || f.isFile())) {
                    node.setValidationStatus(ValidationStatusEnum.INVALID);
                    node.setValidationMessage(f.getPath() + " does not exist");
                    return false;
                } else {
                    node.setValidationStatus(ValidationStatusEnum.VALID);
                    node.setValidationMessage(f.getPath() + " exist");
                }
            } catch (NullPointerException npe) {
                node.setValidationStatus(ValidationStatusEnum.INVALID);
                node.setValidationMessage("Null entry found " + npe.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * The tree is rebuilt from scratch: validation is reset, the existing children are removed,
     * and every path found under the root key is added again. If the root key does not exist on
     * disk, true is returned with no children.
     */
    public boolean read(Node rootNode) {
        rootNode.setAllValidationInfo(ValidationStatusEnum.UNKNOWN, "unknown");
        NodeIterable nodes = rootNode.children();
        Node currentNode = null;
        while (nodes.hasNext()) {
            currentNode = nodes.next();
            rootNode.remove(currentNode.key());
        }
        String rootPath = rootNode.getKey().toString();
        File rootFile = new File(rootPath);
        if (rootFile.exists()) {
            Set fileList = listAllFiles(rootFile);
            Iterator iter = fileList.iterator();
            String absolutePath = null;
            String relativePath = null;
            while (iter.hasNext()) {
                currentNode = null;
                absolutePath = ((File) iter.next()).getPath();
                // Strips the root prefix, so root "/data" with file "/data/x/y.txt" gives
                // "/x/y.txt", which createNodes splits into "x" and "y.txt". The root itself gives
                // "", which adds nothing.
                relativePath = absolutePath.substring(rootPath.length(), absolutePath.length());
                try {
                    currentNode = createNodes(rootNode, relativePath);
                } catch (InvalidNameException ine) {
                    rootNode.setValidationStatus(ValidationStatusEnum.INVALID);
                    rootNode.setValidationMessage(ine.getMessage());
                    return false;
                } catch (CloneNotSupportedException cnse) {
                    rootNode.setValidationStatus(ValidationStatusEnum.INVALID);
                    rootNode.setValidationMessage(cnse.getMessage());
                    return false;
                } catch (TreeBuilderException tbe) {
                    rootNode.setValidationStatus(ValidationStatusEnum.INVALID);
                    rootNode.setValidationMessage(tbe.getMessage());
                    return false;
                }
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Walks the separator-delimited tokens, reusing an existing child with that name or adding one
     * through nodeBuilder with an empty attribute. Because missing intermediate nodes are created
     * on the way, paths can arrive in any order. Returns the node for the last token, or rootNode
     * if there are no tokens.
     */
    public Node createNodes(Node rootNode, String relativePath) throws InvalidNameException, CloneNotSupportedException, TreeBuilderException {
        Node currentNode = rootNode;
        rootNode.key();
        StringTokenizer s = new StringTokenizer(relativePath, File.separator);
        String token = null;
        String attributeValue = "";
        Node tempNode = null;
        while (s.hasMoreTokens()) {
            token = s.nextToken();
            tempNode = currentNode.child(token);
            if (tempNode == null) {
                tempNode = currentNode.add(nodeBuilder, token, attributeValue);
            }
            currentNode = tempNode;
        }
        return currentNode;
    }

    /**
     * The tokenizer also returns the separators as tokens. The first token of any kind becomes the
     * root Container, and later separators are skipped. "/a/b" gives tokens "/", "a", "/", "b",
     * which build the chain "/" → a → b. The method returns whatever the final add returned, or
     * null for an empty string.
     */
    public Node createFilePathNode(String filePath) throws InvalidNameException, CloneNotSupportedException {
        StringTokenizer s = new StringTokenizer(filePath, File.separator, true);
        String token = null;
        Node curNode = null;
        String attributeValue = "";
        while (s.hasMoreTokens()) {
            token = s.nextToken();
            if (curNode == null || token.equals(File.separator)) {
                if (curNode == null) {
                    curNode = new Container(token, attributeValue);
                }
            } else {
                curNode = curNode.add(new Container(token, attributeValue));
            }
        }
        return curNode;
    }

    /**
     * Opens the source and delegates the copy. The stream is closed in finally even when the copy
     * throws.
     */
    protected void writeFile(File source, File target) throws IOException {
        FileInputStream bais = null;
        try {
            bais = new FileInputStream(source);
            writeFile(bais, target);
        } finally {
            try {
                if (bais != null)
                    bais.close();
            } catch (IOException ioe) {
                throw ioe;
            }
        }

    }

    /**
     * The parent directory of target is created first if it is missing. The absolute path always
     * holds a separator, so the substring is safe. The input stream is not closed here; the caller
     * that opened it owns it.
     */
    public void writeFile(InputStream is, File target) throws IOException {
        FileOutputStream os = null;
        String strFN = target.getAbsolutePath();
        String strFP = strFN.substring(0, strFN.lastIndexOf(File.separator));
        File f = new File(strFP);
        if ((!(f.exists())) && (!f.mkdirs())) {
            throw new IOException("Could not create temp dir '" + strFP + "' to write the file '" + strFN.substring(strFN.lastIndexOf(File.separator) + 1));
        }
        try {
            os = new FileOutputStream(target);
            byte[] buf = new byte[1024];
            int cnt = 0;
            // read returns -1 at end of stream, and returns 0 only for an empty buffer, so this
            // loop ends at end of input.
            while ((cnt = is.read(buf)) > 0)
                os.write(buf, 0, cnt);
        } finally {
            try {
                if (os != null) os.close();
            } catch (IOException ioe) {
                throw ioe;
            }
        }

    }

    /**
     * Copy precheck, which fails for a Leaf. The random-named subfolder is created and removed at
     * once, purely to test that the target folder exists and is writable. After that, the target
     * tree is built, and every leaf with a linked node must point to a path that exists.
     */
    private boolean canCopy(Node tree) {
        boolean toContinue = true;
        if (tree instanceof Leaf) {
            toContinue = false;
        } else {
            final StringBuffer tempFolderLocation = new StringBuffer();
            tempFolderLocation.append(tree.getKey().toString());
            tempFolderLocation.append(File.separator);
            tempFolderLocation.append(String.valueOf(new Random().nextInt()));
            File folder = new File(tempFolderLocation.toString());
            if (folder.mkdir()) {
                folder.delete();
            } else {
                toContinue = false;
            }
            if (toContinue) {
                toContinue = createTargetTree(tree);
            }

            if (toContinue) {
                NodeIterable nodes = tree.descendants();
                String location = null, linkedLocation = null;
                Node n = null, linkedNode = null;
                File file = null;
                while (nodes.hasNext()) {
                    n = nodes.next();
                    if (n instanceof Leaf) {
                        linkedNode = n.getLinkedNode();
                        if (linkedNode != null) {
                            linkedLocation = linkedNode.getKey().toString();
                            file = new File(linkedLocation);
                            if (!file.exists()) {
                                toContinue = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return toContinue;
    }


    /**
     * Materializes the target tree on disk, stopping at the first failure. Folders are created
     * only when missing. A leaf whose file already exists is an error, so nothing is overwritten.
     * A missing leaf without a linked node is skipped. Items already created stay SELECTED, so
     * that copyRollback can remove them.
     */
    private boolean copyTree(Node rootNode) {
        rootNode.setAllValidationInfo(ValidationStatusEnum.UNKNOWN, "unknown");
        if (rootNode instanceof Leaf) {
            rootNode.setValidationStatus(ValidationStatusEnum.INVALID);
            rootNode.setValidationMessage("not a Container node");
            return false;
        }
        if (!createTargetTree(rootNode)) {
            return false;
        }
        // Selection is cleared so that only items created in this run end up SELECTED.
        // Pre-existing folders stay UNKNOWN.
        rootNode.setAllSelectionStatuses(SelectionStatusEnum.UNKNOWN);
        NodeIterable nodes = rootNode.descendants();
        Node node = null;
        File file = null;
        String basicKey = null;
        while (nodes.hasNext()) {
            node = nodes.next();
            basicKey = node.getKey().toString();
            try {
                file = new File(basicKey);
                if (node instanceof Container) {
                    if (!file.exists()) {
                        if (file.mkdirs()) {
                            node.setSelectionStatus(SelectionStatusEnum.SELECTED);
                            node.setValidationStatus(ValidationStatusEnum.VALID);
                        } else {
                            node.setSelectionStatus(SelectionStatusEnum.UNSELECTED);
                            node.setValidationStatus(ValidationStatusEnum.INVALID);
                            node.setValidationMessage("Could not create folder " + file.getPath());
                            return false;
                        }
                    }
                } else {
                    if (!file.exists()) {
                        Node linkedNode = node.getLinkedNode();
                        if (linkedNode != null) {
                            String sourceFile = linkedNode.getKey().toString();
                            try {
                                writeFile(new File(sourceFile), file);
                                node.setSelectionStatus(SelectionStatusEnum.SELECTED);
                                node.setValidationStatus(ValidationStatusEnum.VALID);
                            } catch (NullPointerException npe) {
                                node.setSelectionStatus(SelectionStatusEnum.UNSELECTED);
                                node.setValidationStatus(ValidationStatusEnum.INVALID);
                                node.setValidationMessage("Null key " + npe.getMessage());
                                return false;
                            } catch (IOException ioe) {
                                node.setSelectionStatus(SelectionStatusEnum.UNSELECTED);
                                node.setValidationStatus(ValidationStatusEnum.INVALID);
                                node.setValidationMessage(ioe.getMessage());
                                return false;
                            }
                        }
                    } else {
                        node.setSelectionStatus(SelectionStatusEnum.UNSELECTED);
                        node.setValidationStatus(ValidationStatusEnum.INVALID);
                        node.setValidationMessage(file.getPath() + " already exist");
                        return false;
                    }
                }
            } catch (NullPointerException npe) {
                node.setSelectionStatus(SelectionStatusEnum.UNSELECTED);
                node.setValidationStatus(ValidationStatusEnum.INVALID);
                node.setValidationMessage("Null key " + npe.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes the suffixed paths that rename produced. A container with children was not renamed,
     * so its key plus suffix usually matches nothing and the container is skipped. For example,
     * key "/d/f.txt" with suffix "_42" deletes "/d/f.txt_42".
     */
    private boolean delete(Node rootNode, String strDelPrefix) {
        rootNode.setAllSelectionStatuses(SelectionStatusEnum.UNKNOWN);
        NodeIterable nodes = rootNode.descendants();
        Node node = null;
        File file = null;
        String basicKey = null;
        while (nodes.hasNext()) {
            node = nodes.next();
            basicKey = node.getKey().toString();
            file = new File(basicKey + strDelPrefix);
            if (file.isFile()) {
                if (!file.delete()) {
                    node.setValidationStatus(ValidationStatusEnum.INVALID);
                    node.setValidationMessage("Error in deleting file " + file.getPath());
                    return false;
                }
            }
            // Only childless nodes are removed recursively, matching what rename renamed. A
            // directory with child nodes is emptied through those children's own entries.
            if (file.isDirectory() && (!node.children().hasNext())) {
                try {
                    File filesToDelete[] = new File[]{file};
                    deleteRecurse(filesToDelete);
                } catch (IOException e) {
                    node.setValidationStatus(ValidationStatusEnum.INVALID);
                    node.setValidationMessage("Error in deleting file " + file.getPath());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Renames every file, and every directory whose node has no children, to key plus suffix,
     * marking each one SELECTED. The first failure returns false and leaves earlier renames marked
     * for renameRollBack. It also returns false when there are no descendants or when nothing
     * qualified.
     */
    private boolean rename(Node rootNode, String strDelPrefix) {
        rootNode.setAllSelectionStatuses(SelectionStatusEnum.UNKNOWN);
        NodeIterable nodes = rootNode.descendants();
        if (!nodes.hasNext())
            return false;
        File file = null;
        boolean ifRenamed = false;
        File destinationFile = null;
        while (nodes.hasNext()) {
            boolean makeAction = false;
            Node node = nodes.next();
            String basicKey = node.getKey().toString();
            file = new File(basicKey);
            destinationFile = new File(basicKey + strDelPrefix);
            if (file.isFile()) {
                makeAction = true;
            }
            if ((file.isDirectory()) && (!node.children().hasNext())) {
                makeAction = true;
            }
            if (makeAction) {
                if (file.renameTo(destinationFile)) {
                    node.setSelectionStatus(SelectionStatusEnum.SELECTED);
                    ifRenamed = true;
                } else {
                    ifRenamed = false;
                    return ifRenamed;
                }
            }
        }
        return ifRenamed;
    }

    /**
     * Reverses rename for SELECTED nodes whose suffixed path still exists. The first failed rename
     * back returns false, and later nodes stay renamed.
     */
    private boolean renameRollBack(Node rootNode, String strDelPrefix) {
        NodeIterable nodes = rootNode.descendants();
        File file = null;
        if (!nodes.hasNext())
            return false;
        boolean ifRenamed = false;
        File destinationFile = null;
        while (nodes.hasNext()) {
            Node node = nodes.next();
            String basicKey = node.getKey().toString();
            if (node.getSelectionStatus().equals(SelectionStatusEnum.SELECTED)) {
                file = new File(basicKey + strDelPrefix);
                destinationFile = new File(basicKey);
                if (file.exists()) {
                    if (file.renameTo(destinationFile)) {
                        node.setSelectionStatus(SelectionStatusEnum.SELECTED);
                        ifRenamed = true;
                    } else {
                        ifRenamed = false;
                        return ifRenamed;
                    }
                }
            }
        }
        return ifRenamed;
    }

    /**
     * Children are deleted before their directory, because File.delete refuses non-empty
     * directories. The first failure throws, and whatever was already deleted stays deleted.
     */
    private void deleteRecurse(File fileList[]) throws IOException {
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                File tempFile[] = fileList[i].listFiles();
                deleteRecurse(tempFile);
                if (!fileList[i].delete()) {
                    throw new IOException("failed deleting folder " + fileList[i].getPath());
                }
            } else if (!fileList[i].delete()) {
                throw new IOException("failed deleting file " + fileList[i].getPath());
            }
        }
    }

    /**
     * Collects the root and everything beneath it. A HashSet gives no order, which read tolerates
     * through createNodes.
     */
    private Set listAllFiles(File file) {
        File[] files = new File[]{file};
        HashSet set = new HashSet();
        listAllFiles(files, set);
        return set;
    }

    private Set listAllFiles(File[] files, Set fileSet) {
        File file, files1[];
        for (int i = 0; i < files.length; i++)
            if (files[i].isDirectory()) {
                files1 = files[i].listFiles();
                fileSet.add(files[i]);
                if (files1 != null)
                    listAllFiles(files1, fileSet); // scan the child directory
            } else {
                file = files[i];
                fileSet.add(file);
            }
        return fileSet;
    }


    /**
     * This class provide basic transactional features on files.
     */
    public class FileTransactionContext implements IFileTransaction {
        /**
         * One random suffix per transaction, such as "_-1234", shared by rename, delete and
         * renameRollBack so that they address the same renamed paths.
         */
        private final String APPEND_PREFIX = new StringBuffer().append("_").append(String.valueOf(new Random().nextInt())).toString();
        private Node transactionNode = null;
        private String status = null;
        /**
         * Records whether canCommit already ran the delete rename, so commit does not rename a
         * second time.
         */
        private boolean isDeleteCanCommit = false;

        /**
         * Leaves status null, so every method of such an instance does nothing or returns false.
         */
        private FileTransactionContext() {
        }

        public FileTransactionContext(Node trnstnRootNode, String trnstnStatus) {
            transactionNode = trnstnRootNode;
            status = trnstnStatus;
        }

        /**
         * For delete, this does the real work of renaming files out of the way. The flag is set
         * before the rename, whatever its outcome, so a later commit goes straight to deleting the
         * suffixed paths.
         */
        public boolean canCommit() {
            boolean flag = false;
            if (DELETE.equals(status)) {
                isDeleteCanCommit = true;
                flag = rename(transactionNode, APPEND_PREFIX);
            } else if (COPY.equals(status)) {
                flag = canCopy(transactionNode);
            }
            return flag;
        }

        /**
         * For delete, restores the renamed paths. For copy, removes only what copyTree created.
         */
        public void rollback() {
            if (DELETE.equals(status)) {
                renameRollBack(transactionNode, APPEND_PREFIX);
            } else if (COPY.equals(status)) {
                copyRollback(transactionNode);
            }
        }

        /**
         * When canCommit was skipped, a delete renames here first and throws RollbackException if
         * that fails. A copy throws when copyTree stops early, and the caller is then expected to
         * call rollback.
         */
        public void commit() throws RollbackException {
            if (DELETE.equals(status)) {
                if (isDeleteCanCommit) {
                    delete(transactionNode, APPEND_PREFIX);
                } else {
                    if (rename(transactionNode, APPEND_PREFIX)) {
                        delete(transactionNode, APPEND_PREFIX);
                    } else {
                        throw new RollbackException("cannot rename / delete");
                    }
                }
            } else if (COPY.equals(status)) {
                if (!copyTree(transactionNode)) {
                    throw new RollbackException("cannot copy");
                }
            }
        }
    }
}
