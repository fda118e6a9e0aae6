package com.dralavik.util;

import com.dralavik.util.linkedtree.Container;
import com.dralavik.util.linkedtree.ITreeBuilder;
import com.dralavik.util.linkedtree.Leaf;
import com.dralavik.util.linkedtree.Node;
import com.dralavik.util.linkedtree.NodeIterable;
import com.dralavik.util.linkedtree.TreeBuilderException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.InvalidNameException;

/**
 * Provide utility functions for archiving (Zip) files and directories. From a
 * tree (Node) structure of a folder unpackage to linked tree on target folder.
 * Or pack a tree structe into a Zip file
 */
public class ArchiveUtility {

	/**
	 * Utility for performing file and folder operations.
	 */
	private FileUtility fileUtility;

	/**
	 * Create an ArchiveUtility for working with the given tree type.
	 * 
	 * @param treeBuilder
	 *            creator for a tree
	 */
	public ArchiveUtility(ITreeBuilder treeBuilder) {
		this.fileUtility = new FileUtility(treeBuilder);
	}

	/**
	 * Pack the selected branch of the source tree (Nodes with Leaves) into a
	 * package file. (.jar or .zip). Will write a manifest file in the package
	 * if the filename end it .jar
	 * 
	 * @param containerNode
	 *            the source tree
	 * 
	 * @return true if no error occured
	 */
	public boolean pack(Node containerNode) {
		// Statuses across the tree are reset first so results of an earlier run do not linger.
		containerNode.setAllValidationInfo(ValidationStatusEnum.UNKNOWN,
				"unknown");
		if (containerNode instanceof Leaf) {
			containerNode.setValidationStatus(ValidationStatusEnum.INVALID);
			containerNode.setValidationMessage("not a Container node");
			return false;
		}
		String filePath = containerNode.getKey().toString();
		// validate the the file extension of the output file
		if (!isValidExtension(filePath)) {
			containerNode.setValidationStatus(ValidationStatusEnum.INVALID);
			containerNode
					.setValidationMessage("the file extension has to be .zip or .jar");
			return false;
		}
		// create nodes that reflect the contens of the zip file
		if (!fileUtility.createTargetTree(containerNode)) { // create nodes that
															// refelct file
															// structure
			return false;
		}

		FileInputStream fis = null;
		ZipOutputStream zos = null;
		// Used only for cleanup: on failure the partly written archive is deleted so no truncated
		// package is left behind.
		File failedFile = new File(filePath);
		try {
			// Create a output stream to the zip file
			zos = validStream(filePath);
			// iterate through entire tree to handle both files and directories
			NodeIterable descendants = containerNode.descendants();
			Node node = null;
			while (descendants.hasNext()) {
				node = descendants.next();
				String key = node.getKey().toString();
				// strip of the container node's name as prefix
				String zipEntryName = key.substring(filePath.length() + 1)
						.replace('\\', '/');
				File selectedFile = null;
				if (node instanceof Container) {
					// if directory then add an entry to the zip
					zipEntryName = zipEntryName + "/";
					zos.putNextEntry(new ZipEntry(zipEntryName));
				} else {
					// if it is a file, then add the file
					Node src = node.getLinkedNode();
					// A leaf without a linked source node aborts the whole pack.
					if (src == null) {
						containerNode
								.setValidationStatus(ValidationStatusEnum.INVALID);
						containerNode.setValidationMessage("empty source");
						if (failedFile.exists())
							failedFile.delete();
						return false;
					}
					selectedFile = new File(src.getKey().toString());
					// create a new zip entry based on the name of the file
					fis = new FileInputStream(selectedFile);
					ZipEntry zipEntry = new ZipEntry(zipEntryName);
					// The entry keeps the source file's modification time, not the packing time.
					zipEntry.setTime(selectedFile.lastModified());
					zos.putNextEntry(zipEntry);
					// read the file and output it to the zip stream, 1 Kb at a
					// time
					byte[] bytes = new byte[1024];
					int length;
					while ((length = fis.read(bytes)) > 0) {
						zos.write(bytes, 0, length);
					}
					fis.close();
					// The status reflects the last file written; a later error overrides it.
					containerNode
							.setValidationStatus(ValidationStatusEnum.VALID);
					containerNode.setValidationMessage("package successful");
				}
				zos.closeEntry();
			}
		} catch (IOException ioe) {
			containerNode.setValidationStatus(ValidationStatusEnum.INVALID);
			containerNode.setValidationMessage(ioe.getMessage());
			if (failedFile.exists())
				failedFile.delete();
			return false;
		} finally {
			// be sure to close the streams on the way out
			try {
				if (fis != null) {
					// Closing an already closed FileInputStream has no effect, so the repeat close
					// after a normal loop does nothing.
					fis.close();
				}
				if (zos != null) {
					// Closing the zip stream writes the central directory, so a failure here also
					// counts as a failed pack.
					zos.close();
				}
			} catch (IOException ioe) {
				containerNode.setValidationStatus(ValidationStatusEnum.INVALID);
				containerNode.setValidationMessage(ioe.getMessage());
				if (failedFile.exists())
					failedFile.delete();
				return false;
			}
		}
		return true;
	}

	/**
	 * Pack the selected branch of the supplied tree from the given root into
	 * the passed OutputStream
	 * 
	 * @param containerNode
	 *            the (output) tree for packing
	 * @param targetStream
	 *            the OutputStream to receive the output
	 * @return true if no errors encourtered
	 */
	public boolean pack(Node containerNode, OutputStream targetStream) {
		containerNode.setAllValidationInfo(ValidationStatusEnum.UNKNOWN,
				"unknown");
		if (containerNode instanceof Leaf) {
			containerNode.setValidationStatus(ValidationStatusEnum.INVALID);
			containerNode.setValidationMessage("not a Container node");
			return false;
		}

		FileInputStream fis = null;
		ZipOutputStream zos = null;
		try {
			// Create a output stream to the zip file
			zos = new ZipOutputStream(targetStream);
			// iterate through entire tree to handle both files and directories
			NodeIterable descendants = containerNode.descendants();
			Node node = null;
			while (descendants.hasNext()) {
				node = descendants.next();
				String key = node.getKey().toString();
				// strip of the container node's name as prefix
				String zipEntryName = key.substring(
						containerNode.key().length() + 1).replace('\\', '/');
				File selectedFile = null;
				if (node instanceof Container) {
					// if directory then add an entry to the zip
					zipEntryName = zipEntryName + "/";
					zos.putNextEntry(new ZipEntry(zipEntryName));
				} else {
					// if it is a file, then add the file
					Node src = node.getLinkedNode();
					if (src == null) {
						containerNode
								.setValidationStatus(ValidationStatusEnum.INVALID);
						containerNode.setValidationMessage("empty source");
						return false;
					}
					selectedFile = new File(src.getKey().toString());
					fis = new FileInputStream(selectedFile);
					ZipEntry zipEntry = new ZipEntry(zipEntryName);
					zipEntry.setTime(selectedFile.lastModified());
					zos.putNextEntry(zipEntry);
					byte[] bytes = new byte[1024];
					int length;
					while ((length = fis.read(bytes)) > 0) {
						zos.write(bytes, 0, length);
					}
					fis.close();
					containerNode
							.setValidationStatus(ValidationStatusEnum.VALID);
					containerNode.setValidationMessage("package successful");
				}
				zos.closeEntry();
			}
		} catch (IOException ioe) {
			containerNode.setValidationStatus(ValidationStatusEnum.INVALID);
			containerNode.setValidationMessage(ioe.getMessage());
			return false;
		} finally {
			// be sure to close the streams on the way out
			try {
				if (fis != null) {
					fis.close();
				}
				if (zos != null) {
					zos.close();
				}
			} catch (IOException ioe) {
				containerNode.setValidationStatus(ValidationStatusEnum.INVALID);
				containerNode.setValidationMessage(ioe.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Unpack the contents of the package into specified folder. The package is
	 * specified as a linkedNode of the target container node. On unpack it will
	 * create a tree structure on the target node that reflects the content of
	 * the archive and the file objects linked to the leaves
	 * 
	 * @param containerNode
	 *            a <code>Node</code> value the node that represents the package
	 *            
	 * @see Node.getLinkedNode
	 * 
	 * @return true if no errors were encountered otherwise false
	 */
	public boolean unpack(Node containerNode) {
		// A bad entry marks only its own node and the loop goes on; false means at least one entry
		// or the archive itself failed.
		boolean res = true;
		// get the archive file path
		containerNode.setAllValidationInfo(ValidationStatusEnum.UNKNOWN,
				"unknown");
		containerNode
				.setAllSelectionStatuses(SelectionStatusEnum.UNKNOWN);
		String archiveFilePath = containerNode.key().toString();

		Node target = null;
		// The linked node names the folder to unpack into; without it nothing is read or written.
		if ((target = containerNode.getLinkedNode()) == null) {
			return false;
		}
		String targetFolder = target.key();

		Node contents = null;
		
		// get the node tree that represents the archive contents
		contents = readArchive(containerNode);
		if (contents == null)
			return false;
		
		ZipFile zipFile = null;
		try {
			// read the archive file
			zipFile = new ZipFile(archiveFilePath);
			// iterate thru the contents
			NodeIterable descendants = contents.descendants();
			Node node = null;
			while (descendants.hasNext()) {
				node = descendants.next();
				// construct the new file based on the target path and
				// instance path within the aarchive
				String entryName = node.relativeKey(contents);
				entryName = targetFolder + File.separator + entryName;
				entryName = entryName.replace('/', File.separatorChar);
				File file = new File(entryName);
				try {
					// Each entry is checked before anything is written, so a name that climbs out
					// of the target folder fails that entry instead of creating a file elsewhere.
					if (!isInsideFolder(file, targetFolder))
						throw new java.io.IOException(
								"entry outside target folder " + file.getPath());
					if (node instanceof Container) {
						// if the node is a directory, create it unless it exists
						if (file.exists())
							continue;
						if (!(file.mkdirs()))
							throw new java.io.IOException(
									"cannot create folder " + file.getPath());
						node.setSelectionStatus(SelectionStatusEnum.SELECTED);
						// A folder already marked INVALID keeps its error message.
						if (!node.getValidationStatus().equals(
								ValidationStatusEnum.INVALID)) {
							node.setValidationStatus(ValidationStatusEnum.VALID);
							node.setValidationMessage("created folder");
						}
					} else {
						// the node has a reference to a ZipEntry
						ZipEntry zipEntry = (ZipEntry) node.getLinkedObject();
						// A leaf with no ZipEntry is left unwritten and keeps its status.
						if (zipEntry != null) {
							// open a stream to the instance in the archive
							InputStream zipIn = zipFile.getInputStream(zipEntry);
							// unpack the node into the file
							fileUtility.writeFile(zipIn, file);
							node.setValidationStatus(ValidationStatusEnum.VALID);
							node.setValidationMessage("unpacked successfully");
						}
						// remove the reference to the zip entry (to preserve memory)
						node.setLinkedObject(null);
					}
				} catch (java.io.IOException ioe) {
					//note which node had errors
					node.setValidationStatus(ValidationStatusEnum.INVALID);
					node.setValidationMessage(ioe.getMessage());
					//rollback the changes that were performed
					fileUtility.copyRollback(containerNode);
					res = false;
				}
			} 
		} catch (java.io.IOException ioe) {
			containerNode.setValidationStatus(ValidationStatusEnum.INVALID);
			containerNode.setValidationMessage(ioe.getMessage());
			fileUtility.copyRollback(containerNode);
			res = false;
		} finally {
			// be sure to close the archive on the way out
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (java.io.IOException ioe) {
				}
			}
		}
		return res;
	}

	/**
	 * Check to see if the file has a valid extension.
	 * 
	 * @param fileName
	 *            the name of a file
	 * 
	 * @return a <code>boolean</code> value of true if valid, false if not.
	 */
	private static boolean isValidExtension(String fileName) {
		if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
			return true;
		}
		return false;
	}

	/**
	 * Check that a file lies within the given folder.
	 * 
	 * @param file
	 *            the file to check
	 * @param folder
	 *            the folder path
	 * @exception IOException
	 *                if a path cannot be resolved
	 * 
	 * @return true if the file is the folder or lies below it
	 */
	private static boolean isInsideFolder(File file, String folder)
			throws IOException {
		// Canonical paths resolve ".", ".." and symbolic links, so an entry name like ../x is
		// judged by where it really lands.
		String base = new File(folder + File.separator).getCanonicalPath();
		String path = file.getCanonicalPath();
		if (path.equals(base)) {
			return true;
		}
		// The separator is appended before the prefix test so that a sibling such as /out2 does
		// not count as inside /out; a root path already ends with one.
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Get a correct stream to write to the zip or jar file. A .jar file gets
	 * a stream with a manifest, a .zip file a stream without one.
	 * 
	 * @param filePath
	 *            the name of the jar/zip file
	 * @exception IOException
	 *                if an error occurs
	 * 
	 * @return a <code>ZipOutputStream</code> value appropriate for the
	 *         filename's extension
	 */
	private static ZipOutputStream validStream(String filePath)
			throws IOException {
		JarOutputStream zos = null;
		// Both cases use JarOutputStream, but only a .jar gets a manifest; any other extension
		// yields null, so callers check the extension first.
		if (filePath.endsWith(".jar")) {
			zos = new JarOutputStream(new BufferedOutputStream(
					new FileOutputStream(filePath)), new Manifest());
		} else if (filePath.endsWith(".zip")) {
			zos = new JarOutputStream(new BufferedOutputStream(
					new FileOutputStream(filePath)));
		}
		return zos;
	}

	/**
	 * Reads the archive's entry list into a node tree under the container's linked node. Returns
	 * null if the extension is wrong or the archive cannot be read or closed.
	 */
	public Node readArchive(Node containerNode) {

		ZipInputStream zipIn = null;
		Node target = null;
		if ((target = containerNode.getLinkedNode()) == null) {
			try {
				// Without a linked target the entries are collected under a detached root meant
				// only for viewing.
				target = new Container("ZipContents", "dummy root for viewing");
			} catch (InvalidNameException e1) {
			}
		}
		String archiveFilePath = containerNode.key().toString();

		if (!isValidExtension(archiveFilePath)) {
			containerNode.setValidationStatus(ValidationStatusEnum.INVALID);
			containerNode
					.setValidationMessage("The file extension has to be .zip or .jar");
			return null;
		}

		try {
			zipIn = new ZipInputStream(new FileInputStream(archiveFilePath));
			ZipEntry entry = null;
			while ((entry = zipIn.getNextEntry()) != null) {
				boolean isFile = true;
				if (entry.isDirectory())
					isFile = false;
				String entryName = entry.getName().replace('/', File.separatorChar);
				Node newNode = null;
				try {
					//keep reference to newly added node
					newNode = fileUtility.createNodes(target, entryName);
					// Only file entries keep their ZipEntry; unpack uses it later to open the
					// entry's data.
					if (isFile) {
						//set reference to zip entry
						newNode.setLinkedObject(entry);
					}
				} catch (InvalidNameException e) {
					// A bad entry marks the target INVALID but reading goes on, so the returned
					// tree may be partial.
					target.setValidationStatus(ValidationStatusEnum.INVALID);
					target.setValidationMessage(e.getMessage());
				} catch (CloneNotSupportedException e) {
					target.setValidationStatus(ValidationStatusEnum.INVALID);
					target.setValidationMessage(e.getMessage());
				} catch (TreeBuilderException e) {
					target.setValidationStatus(ValidationStatusEnum.INVALID);
				}
			}
		} catch (IOException ioe) {
			target.setValidationStatus(ValidationStatusEnum.INVALID);
			target.setValidationMessage(ioe.getMessage());
			return null;
		} finally {
			try {
				if (zipIn != null)
					zipIn.close();
			} catch (IOException ioe) {
				target.setValidationStatus(ValidationStatusEnum.INVALID);
				target.setValidationMessage(ioe.getMessage());
				return null;
			}
		}
		return target;
	}
}
