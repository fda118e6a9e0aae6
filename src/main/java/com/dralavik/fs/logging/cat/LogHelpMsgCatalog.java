/*
 * Keeps one static map, shared by all callers, from catalog names to help-message catalogs that
 * are loaded lazily. At class load a name-table bundle is read, and each key is mapped to a bundle
 * name built from that key's value plus ".LogHelpMsgCatalog". getCat swaps that String entry for a
 * catalog object on first use, so later calls get the cached instance. Each catalog builds
 * numbered help codes from its name and finds help text for a throwable by matching its message
 * against the keys of its bundle.
 */
package com.dralavik.fs.logging.cat;

import com.dralavik.fs.util.DebugStream;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class LogHelpMsgCatalog {

	private static Hashtable cat_hash = new Hashtable();

	private String name;
	private ResourceBundle bundle;

	private static final String PKG_NAME_TABLE="com.dralavik.fs.logging.cat.PkgNameTable";
	/**
	 * Read once at class load from the system property of that name; only when it is true do the
	 * print helpers write anything.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("com.dralavik.fs.logging.cat.debug");
	private static int format_size = 4;
	private static NumberFormat number_formatter = new DecimalFormat();

	static {
		init();
	}

	static void init() {
		// With grouping off and at least four integer digits, id 7 formats as "0007" and 12345 as
		// "12345".
		number_formatter.setGroupingUsed(false); // No comma seps. Ever.
		number_formatter.setMinimumIntegerDigits(format_size);
		try {
			extendCatalogMap(cat_hash, PKG_NAME_TABLE);
		}
		catch (Exception e) {
			// A missing name table is only logged; the map stays empty, and getCat then returns
			// null for every name.
			e.printStackTrace(DebugStream.debugLog());
		}
		return;
	}

	// For debugging.
	private static void print(String s) {
		if (DEBUG) System.out.println(s);
	}

	private static void print(Throwable t) {
		if (DEBUG) t.printStackTrace();
	}

	public static void clearCatalogMap() {
		cat_hash.clear();
	}

	public static void extendCatalogMap(Hashtable hash, String name)
			throws MissingResourceException, Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		extendCatalogMap(hash, name, loader);
	}

	public static void extendCatalogMap(Hashtable hash,
			String bundle_name,
			ClassLoader loader)
					throws MissingResourceException {
		ResourceBundle rb = ResourceBundle.getBundle(bundle_name,
				Locale.getDefault(),
				loader);

		if (rb == null) {
			print("LogHelpMsgCatalog: " + bundle_name + " not found");
			return;
		}
		for (Enumeration enm = rb.getKeys(); enm.hasMoreElements(); ) {
			String name = (String)enm.nextElement();
			// For example, key "ABC" with value "x.Abc" maps to "x.Abc.LogHelpMsgCatalog";
			// getBundleName fetches the bundle again for each key.
			hash.put(name, getBundleName(bundle_name, name, loader));
		}
	}

	public static void extendCatalogMap(String bundle_name)
			throws MissingResourceException, Exception {
		extendCatalogMap(cat_hash, bundle_name);
	}

	private static String getBundleName(String bundle_name,
			String name,
			ClassLoader loader) {
		ResourceBundle bundle = ResourceBundle.getBundle(bundle_name,
				Locale.getDefault(),
				loader);
		return bundle.getString(name) + "." + MSG_CATALOG_NAME;
	}

	public static LogHelpMsgCatalog getCat(String name) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return getCat(name, loader);
	}

	public static LogHelpMsgCatalog getCat(String name, ClassLoader loader) {
		Object obj = cat_hash.get(name);

		// A cached catalog returns here, and so does an unknown name, because casting null
		// succeeds; only a String entry throws ClassCastException and falls through to loading.
		try {
			//only interested in LogHelpMsgCatalog object stored in hashtable
			return (LogHelpMsgCatalog) obj;
		} catch (ClassCastException cce) {
			//otherwise the entry is a bundle name, proceed
		}
		//grab bundle name associated with the name
		String bundle_name= (String) obj;

		Locale locale = Locale.getDefault();
		print("BundleName: " + bundle_name);
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle(bundle_name, locale, loader);
		} catch (MissingResourceException e) {
			print(e);
		}
		// getBundle does not return null, so null here means the catch above ran.
		if (bundle == null) {
			print("No ResourceBundle loaded for " + bundle_name);
			return null;
		} else {
			LogHelpMsgCatalog cat = new LogHelpMsgCatalog(name, bundle);
			// Replaces the bundle-name entry with the catalog, so the next call for this name
			// returns it from the cast above.
			cat_hash.put(name, cat);

			return cat;
		}
	}

	private LogHelpMsgCatalog(String _name, ResourceBundle _resource_bundle) {
		name = _name;
		bundle = _resource_bundle;
	}

	// Message and text names.
	private static final String HELP = "HELP-";

	private static final String MSG_CATALOG_NAME = "LogHelpMsgCatalog";

	private static String msgId(int id) {
		return number_formatter.format(id);
	}

	public String getMsgCode(int msgNum) {
		// For name "ABC" and msgNum 12 this gives "HELP-ABC0012".
		StringBuffer buf = new StringBuffer(HELP);
		buf.append(name).append(msgId(msgNum));

		return(buf.toString());
	}

	public String getMsgText(Throwable t) {
		// Builds a new matcher on each call; the throwable must be non-null, and a null message
		// gives null.
		ErrorGuru g = new ErrorGuru(bundle);
		if (g.doesThisContainErrors(t.getMessage())) {
			return(g.howDoIFixTheProblem());
		}
		else {
			return null;
		}
	}
}
