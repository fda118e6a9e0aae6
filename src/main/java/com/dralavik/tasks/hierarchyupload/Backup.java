package com.dralavik.tasks.hierarchyupload;

import com.dralavik.jndi.cda.cli.Export;
import com.dralavik.jndi.hierarchy.FedDirContext;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Backup
 * 		Exports registration or assignment entries of a JNDI context
 * 		to a file in DSML format.
 */
public class Backup extends Export {
	// Export types

	/** Exports the registered entries. */
	public static final String EXPORT_REGISTRATIONS = "REGISTRATIONS";

	/** Exports the assignment entries. */
	public static final String EXPORT_ASSIGNMENTS = "ASSIGNMENTS";

	/**
	 * Backup the sub-context named by args[1] based on the export type.
	 * 
	 * @param cn Context in which the sub-context is looked up.
	 * @param args
	 *            0 = name used in error messages.
	 *            1 = name of the sub-context to export.
	 *            2 = file name to export to.
	 *            4 = export type, EXPORT_REGISTRATIONS or EXPORT_ASSIGNMENTS.
	 * @throws NamingException
	 */
	public void backup(DirContext cn, String[] args) throws NamingException {
		// Both start null so the finally block closes only what was opened; a failed lookup leaves
		// both null.
		DirContext regCtx = null;
		PrintWriter writer = null;

		try {
			regCtx = (DirContext) cn.lookup(args[1]);

			// false truncates an existing file at args[2] instead of appending to it.
			FileWriter stream = new FileWriter(args[2], false);
			// PrintWriter reports no write errors by exception, so an IOException here comes from
			// opening the file.
			writer = new PrintWriter(new BufferedWriter(stream,
					32768));

			Outputer o = new DSMLOutputer();
			o.setWriter(writer);

			// An args[4] matching neither export type still writes a prolog and epilog with no
			// entries between them.
			o.prolog();
			if (EXPORT_REGISTRATIONS.equals(args[4])) {
				exportRegistrations(regCtx, args[1], o);
			} else if (EXPORT_ASSIGNMENTS.equals(args[4])) {
				exportAssignments(regCtx, args[1], o);
			}
			// Reached only when the export finished; on an exception the file is closed without an
			// epilog.
			o.epilog();
		} catch (IOException e) {
			System.err.println("\t*** Error: " + args[0] + ": " + e);
			throw new NamingException(e.getMessage());
		} catch (ClassCastException e) {// Probably a Context instead of a
			// FedDirContext
			throw new OperationNotSupportedException();
		} catch (NamingException e) {
			// naming errors end the backup and are passed to the caller
			System.err.println("\t*** Error: " + args[0] + ": " + e);
			throw e;
		} finally {
			if (regCtx != null) {
				regCtx.close();
			}
			// Closing the PrintWriter flushes the 32768-character buffer to the file.
			if (writer != null) {
				writer.close();
			}
		}

	}

	public void exportRegistrations(DirContext cn, String path, Export.Outputer o)
			throws NamingException {
		// Exports the context itself with its attributes, followed by
		// every registered entry below it (without attributes).
		NamingEnumeration values = null;
		// This cast is outside the try below, so its ClassCastException reaches backup(), which
		// turns it into OperationNotSupportedException.
		FedDirContext context = (FedDirContext) cn;

		o.node(path, (BasicAttributes) context.getAttributes(""));

		// registered_ctx is matched against the value "*", accountContext has no value and is
		// matched by presence.
		BasicAttributes filter = new BasicAttributes();
		filter.put(new BasicAttribute("registered_ctx", "*"));
		filter.put(new BasicAttribute("accountContext"));

		// Whole subtree, no count or time limit, and an empty attribute list, so each entry is
		// written with empty attributes.
		SearchControls cons = new SearchControls(SearchControls.SUBTREE_SCOPE,
				0L, 0, new String[0], false, false);

		try {
			values = context.search("", filter, cons);
			SearchResult entry = null;
			while (values.hasMore()) {
				entry = (SearchResult) values.next();
				// Search result names are relative to the searched context; composeName puts path
				// in front to give the full name.
				o.node(cn.composeName(entry.getName(), path),
						new BasicAttributes());
			}
		} catch (ClassCastException e) {
			throw new OperationNotSupportedException();
		} finally {
			if (values != null) {
				try {
					// A close failure is ignored so it cannot replace an exception from the loop.
					values.close();
				} catch (NamingException e) {
				}
			}
		}

	} // exportRegistration


	public void exportAssignments(DirContext cn, String path, Export.Outputer o)
			throws NamingException {
		// Exports the assignment hierarchy in three passes:
		//
		// 1. Entries whose name starts with "cn".
		// 2. Assigned uid entries.
		// 3. Assigned account entries.
		//
		NamingEnumeration values = null;
		FedDirContext context = (FedDirContext) cn;

		SearchControls cons = new SearchControls(SearchControls.SUBTREE_SCOPE,
				0L, 0, new String[0], false, false);
		
		BasicAttributes filter;
		try {	
			//List the Assignment DN's containing roles, way of backing up roles.
			values = context.search("", new BasicAttributes(), cons);
			SearchResult entry = null;
			while (values.hasMore()) {
				entry = (SearchResult) values.next();
				String name = entry.getName();
				// The check is case sensitive, so a name starting with "CN" is skipped.
				if (name.startsWith("cn")){
					o.node(cn.composeName(entry.getName(), path), entry.getAttributes());
				}
			}
		} catch (ClassCastException e) {		
			throw new OperationNotSupportedException();
		} finally {
			if (values != null) {
				try {
					values.close();
				} catch (NamingException e) {
				}
			}
		}


		// Each pass runs only if the previous one completed; an exception ends the export.
		try {		
			//List the Assignment DNs with uids, way of backing up users assigned to roles.
			filter = new BasicAttributes();
			filter.put(new BasicAttribute("assigned_ctx", "*"));
			filter.put(new BasicAttribute("uid"));			
			values = context.search("", filter, cons);
			SearchResult entry = null;
			while (values.hasMore()) {
				entry = (SearchResult) values.next();
				o.node(cn.composeName(entry.getName(), path), entry.getAttributes());
			}
		} catch (ClassCastException e) {		
			throw new OperationNotSupportedException();
		} finally {
			if (values != null) {
				try {
					values.close();
				} catch (NamingException e) {
				}
			}
		}	
		
		//List the Assigned Account entries, way of backing up user membership in individual domains.
		try {
			filter = new BasicAttributes();
			filter.put(new BasicAttribute("assigned_ctx", "*"));
			filter.put(new BasicAttribute("account"));
			
			values = context.search("", filter, cons);
			SearchResult entry = null;
			while (values.hasMore()) {
				entry = (SearchResult) values.next();
				o.node(cn.composeName(entry.getName(), path), entry.getAttributes());
			}
		} catch (ClassCastException e) {
			throw new OperationNotSupportedException();
		} finally {
			if (values != null) {
				try {
					values.close();
				} catch (NamingException e) {
				}
			}
		}
	} // exportAssignment
}
