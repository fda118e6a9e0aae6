package com.dralavik.tasks.hierarchyupload;

import com.dralavik.jndi.cda.CDAFactory;
import com.dralavik.jndi.cda.cli.Parser;
import com.dralavik.jndi.hierarchy.FedDirContext;

import java.io.PrintStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * JNDIHandler
 * 		Parser handler performing the JNDI operations used to process
 * 		hierarchy data. The create, destroy and modify callbacks are
 * 		no-ops here; subclasses override them.
 */
public class JNDIHandler implements Parser.Handler {
	
	protected DirContext regCtxt = null;
	protected DirContext asgnCtxt = null;
	protected FedDirContext fedRegCtxt = null; // FedDirContext for regCtxt object
	protected FedDirContext fedAsgnCtxt = null; // FedDirContext for asgnCtxt object
	protected DirContext aaiCtx = null; //CDA Instance Object
	protected Hashtable schemaList = null;
	protected Hashtable dnList = new java.util.Hashtable(); 
	protected String DDN = ""; // Default Domain
	protected String outFile = null;
	protected String ou = null;
	protected String errMsg = ""; // used to print, store partial info to message
	/**
	 * With no setMaxErrors call, the first error() rethrows.
	 */
	protected int errors = 1;
	protected long created = 0;
	protected long destroyed = 0;
	protected long modified = 0;
	
	protected PrintStream out = null;
	protected static int MAX_LENGTH = 40;
	public static boolean DEBUG = false;
	/**
	 * Static, so setDataSource on one handler changes the settings of every handler.
	 */
	protected static String PROVIDER_URL = "";
	protected static String SECURITY_PRINCIPAL = "";
	protected static String SECURITY_CREDENTIALS = "";
	protected static boolean standAlone = false;

	public JNDIHandler() {
		// Each construction re-reads the system property into the shared static flag.
		DEBUG = Boolean.getBoolean("com.dralavik.hierarchy.upload.debug");
	}

	/**
	 * setStandAlone - 
	 * 		controling flag to determine whether this handler
	 * 		passes its own connection settings to the CDAFactory.
	 * 		
	 * @param flag
	 */
	public void setStandAlone(boolean flag){
		// standAlone is static, so this affects every handler instance.
		this.standAlone = flag;
	}
	
	/**
	 * setDataSource - 
	 * 		store the properties required to instantiate a CDAFactory in
	 * 		stand-alone mode.
	 * 
	 * @param url
	 * @param principal
	 * @param creds
	 */
	public void setDataSource(
		String url, 
		String principal,  
		String creds		
	){
		
		PROVIDER_URL = url;
		SECURITY_PRINCIPAL = principal;
		SECURITY_CREDENTIALS = creds;
		
		System.out.println("url: " + url);
		System.out.println("pricipal: " + principal);
		// The credentials themselves are never printed.
		System.out.println("credintials: ****");
		
	} // setDataSource

	/**
	 * setDdn - change the target name stored during parse step.
	 */
	public void setDdn(String regName) {
		DDN = regName;
	} // setDdn

	/**
	 * setRegContext -
	 * 		Set the Registration CDA instance object.
	 */
	public void setRegContext(DirContext regContext) {
		regCtxt = regContext;
	} // setRegContext

	/**
	 * setAsgnContext -
	 * 		Set the Assignment CDA instance object.
	 */
	public void setAsgnContext(DirContext asgnContext) {
		asgnCtxt = asgnContext;
	} // setAsgnContext

	/**
	 * setOutputStream -
	 * 		stream receiving warnings and dumps.
	 */
	public void setOutputStream(PrintStream out) {
		this.out = out;
	} // setOutputStream

	/**
	 * setMaxErrors -
	 * 		number of errors after which error() rethrows
	 * 		instead of reporting a warning.
	 */
	public void setMaxErrors(int max) {
		errors = max;
	} // setMaxErrors

	/**
	 * getErrorMsg -
	 * 		message stored by handler for Parser to use on error.
	 */
	public String getErrorMsg() {
		return errMsg;
	} // getErrorMsg

	
	/**
	 * getMaxErrors -
	 * 		remaining number of errors allowed.
	 */
	public int getMaxErrors() {
		return errors;
	} // getMaxErrors

	/**
	 * getParent -
	 * 		returns the "cn=" component of the dn, or else the part
	 * 		starting at "ou=".
	 */
	public String getParent(String dn) throws NamingException {
		String parent;
		
		// Example: "uid=u1,cn=Admin,ou=Sales" gives "cn=Admin"; "uid=u1,ou=Sales,o=X" gives
		// "ou=Sales,o=X".
		if (dn.indexOf("cn=") > -1) {
			parent = dn.substring(dn.indexOf("cn=")); // parent=cn=X; ou=Y
			parent = parent.substring(0, parent.indexOf(','));
		} else if (dn.indexOf("ou=") > -1) {
			parent = dn.substring(dn.indexOf("ou="));
		} else {
			errMsg =
				"Entry with dn="
					+ dn
					+ " does not contain organization";
			System.out.println(errMsg); // print out for tracking the source of the process
			throw new NamingException(errMsg);
		}

		return (parent);
	} 

	/**
	 * getType -
	 * 		Returns the entry type from the name prefix: uid, account or cn.
	 */
	public String getType(String name) {
		// Any other prefix, the empty name included, counts as cn.
		String type = "cn";

		if (name.startsWith("uid"))
			type = "uid";
		else if (name.startsWith("account"))
			type = "account";

		return (type);
	} // getType

	/**
	 * getOU -
	 */
	public String getOU() {
		return (ou);
	} //getOU
	

	/**
	 * buildSchemaList - Collects the names listed in the CDA schema
	 * 		into a Hashtable for later look up.
	 */
	public void buildSchemaList(String uri) throws NamingException {
		// Replaced before connecting, so a failed connection leaves an empty table, not the
		// previous one.
		schemaList = new Hashtable();

		DirContext regCtx = null;
		Context sub = null;
		NamingEnumeration values = null;

		try {
			Hashtable env = new Hashtable();
			// Otherwise the environment is passed to CDAFactory empty.
			if (standAlone) { // If in stand-alone mode, pass in the connection settings
				env.put("java.naming.provider.url", PROVIDER_URL);
				env.put(
					"java.naming.security.principal",
					SECURITY_PRINCIPAL);
				env.put("java.naming.security.credentials", SECURITY_CREDENTIALS);
			} 

			regCtx =
				(DirContext) new CDAFactory().getInitialContext(env);
			sub = regCtx.getSchema("");
			values = sub.list("");

			if (DEBUG)
				System.out.println("CDA_SCHEMA Attributes:\n");

			while (values.hasMore()) {
				String name = ((NameClassPair) values.next()).getName();
				// Name is both key and value; a repeated name is stored once.
				schemaList.put(name, name);

				if (DEBUG)
					System.out.println(name);

			}

		} finally {
			// Closed in the reverse order of opening.
			if (values != null) {
				values.close();
			}

			if (sub != null) {
				sub.close();
			}

			if (regCtx != null) {
				regCtx.close();
			}

		}

	} // buildSchemaList

	/**
	 * close -
	 * 		 closes the held contexts, printing any failure.
	 */
	public void close() {
		try {
			if (fedRegCtxt != null) {
				fedRegCtxt.close();
			}

			if (fedAsgnCtxt != null) {
				fedAsgnCtxt.close();
			}

			if (aaiCtx != null) {
				aaiCtx.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	} // close

	/**
	 * createSubcontext() - No Operation placeholder, overridden by subclasses.
	 */
	public void createSubcontext(String dn, Attributes attrs)
			throws NamingException {
		return;
	} // createSubcontext

	/**
	 * destroySubcontext() - No Operation placeholder, as above.
	 */
	public void destroySubcontext(String dn) throws NamingException {
		return;
	} // destroySubcontext

	/**
	 * modifyAttributes() - No Operation placeholder, as above.
	 */
	public void modifyAttributes(String dn, int mod, Attributes attrs)
			throws NamingException {
		return;
	} // modifyAttributes


	/**
	 * error - Decrements the error count; rethrows the exception once it
	 *            reaches zero, otherwise reports a warning.
	 *  
	 * @param e
	 * @param dn
	 * @throws NamingException
	 */
	public void error(NamingException e, String dn) throws NamingException {
		// Pre-decrement: with errors set to 3, the first two calls warn and the third rethrows. A
		// start of 0 or less never reaches zero, so only warnings follow.
		if (--errors == 0)
			throw e;

		warning(e, dn);
	}

	/**
	 * warning - <code>warning</code> of CDA/JNDI error. 
	 */
	public void warning(NamingException e, String dn) {
		// Warnings are dropped when no stream is set.
		if (out != null)
			out.println("\t*** Warning: " + dn + ": " + e);
	}

	/**
	 * dump - prints a named entry with its attributes. 
	 */
	protected void dump(String name, String dn, Attributes attrs) {
		if (out == null)
			return;

		out.println("===== " + name + " =====");
		out.println(dn);
		try {
			for (NamingEnumeration e = attrs.getAll();
				e.hasMore();
				) {
				out.println(e.next());
			}
		} catch (NamingException e) {
			out.println(e);
		}
		out.println("=====");
	}

	/**
	 * deleteSubFolders() - Recursively destroys all sub-folders of the
	 *            given context, depth first.
	 * 
	 * @param context
	 * @param count current depth, used in the error message
	 * @throws NamingException
	 */
	public void deleteSubFolders(
		FedDirContext context,
		int count)
		throws NamingException {
		
		// Counted before use, so the top call with 1 reports depth 2 for its direct children.
		count++;
		String dn = null;
		NamingEnumeration values = null;
		BasicAttributes filter = new BasicAttributes();
		// One level only; recursion covers deeper levels, and each child is emptied before it is
		// destroyed.
		SearchControls cons = new SearchControls(SearchControls.ONELEVEL_SCOPE,
				0L, 0, new String[0], false, false);
		 dn = "";
		try {
			values = context.search("", filter, cons);
			while (values.hasMore()) {
				dn = ((SearchResult) values.next()).getName();
				
				if (!dn.equals(""))
					deleteSubFolders((FedDirContext)context.lookup(dn), count);
				context.destroySubcontext(dn);
			}

		} catch (Exception e) {
			errMsg = "Depth of the folder " + dn + " is " + count;
			System.out.println(errMsg);
			e.printStackTrace();
			throw new NamingException(e.toString());
		} finally {

			if (values != null) {
				values.close();
			}
		}

	} // deleteSubFolders

} // JNDIHandler
