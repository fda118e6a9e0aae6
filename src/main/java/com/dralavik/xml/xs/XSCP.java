/*
 * Gives the rest of the program static entry points to an XML document store. loadData runs a
 * separate JVM that executes XSLoader with a classpath built from jars under edx.home/lib, and
 * reports failure only through the child's exit code. getDocument, getDocDate, getStatementCount
 * and getEmailList turn a collection name plus an account or document key into a collection
 * directory through XSCollectionMgr and then delegate to XSCommand. Each of these four creates an
 * XSCommand first, and that constructor fills the static factories that XSCommand.getDocument
 * reads.
 */
package com.dralavik.xml.xs;

import java.io.File;
import java.io.OutputStream;

public class XSCP implements XSConstants{

	/**
	 * The loader gets collDir, xmlDir, schemaDir, stdirVar, stfileVar and the index stylesheet
	 * edx.home/config/ExtractIndexes.xsl as positional arguments in that order. The method blocks
	 * until the child exits. On a zero exit code it returns 0.
	 */
	public static long loadData (String collDir, String xmlDir, String schemaDir, String stdirVar, String stfileVar) throws Exception {
		debug (
		    new StringBuffer ("loadData(")
		    .append(collDir)
		    .append(",")
		    .append(xmlDir)
		    .append(")")
		    .toString ()
		);
		
		long numAcct = 0;

		// edx.home must be set, because the StringBuffer constructor at 24 throws
		// NullPointerException when given null.
		String edxHome     = System.getProperty ("edx.home");
		String heapMin     = "-Xms256M";
		String heapMax     = "-Xmx512M";
		String styleSheet  = new StringBuffer (edxHome)
		                         .append(File.separator)
		                         .append("config")
		                         .append(File.separator)
		                         .append("ExtractIndexes.xsl")
		                         .toString();

		// getJava ends with "java " and must be trimmed to name the executable. The substring call
		// removes the "-classpath " prefix so the flag and the path become separate arguments.
		// DEBUG is passed on so the child's debug switch follows this class's switch.
		String[] myLoadArgs = {
		    getJava().trim(), heapMin, heapMax,
		    "-D" + XSConstants.EDX_HOME + "=" + edxHome,
		    "-Dcom.dralavik.xml.xs.loader.debug=" + DEBUG,
		    "-classpath", getClasspath().substring("-classpath ".length()),
		    "com.dralavik.xml.xs.XSLoader",
		    collDir, xmlDir, schemaDir, stdirVar, stfileVar, styleSheet
		};

		debug(
		    new StringBuffer ("Calling out to Loader: ").append (String.join(" ", myLoadArgs)).toString()
		);

		// each argument whole, whatever blanks it holds; the loader's output is not read, so it is discarded
		int exitVal = new ProcessBuilder (myLoadArgs).redirectErrorStream(true)
		    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();

		// Any non-zero status becomes an exception that carries the code. Since the child's output
		// was discarded, this code is the only sign of what happened.
		if (exitVal != 0) {
			throw new Exception(new StringBuffer ("XSLoader returned exit code ").append (exitVal).toString());
		} else {
			// PENDING get account number
			numAcct = 0;
		}

		return numAcct;
	}
	
	/**
	 * Produces edx.home/lib/<jarFile>. If edx.home is unset, the StringBuffer appends the text
	 * "null" instead of failing.
	 */
	private static String buildPath (String jarFile) {
		StringBuffer p = new StringBuffer();
		p.append(System.getProperty (EDX_HOME));
		p.append(File.separator);
		p.append("lib");
		p.append(File.separator);
		p.append(jarFile);
		return (p.toString());	  
	}

	/**
	 * Entries are joined with File.pathSeparator (':' on Unix, ';' on Windows). The last jar gets
	 * no trailing separator.
	 */
	private static String getClasspath(){
		
		StringBuffer myCP = new StringBuffer ("-classpath ");

		myCP.append (buildPath ("com.infonyte.base.jar")).append (File.pathSeparator);
		myCP.append (buildPath ("com.infonyte.pdom.jar")).append (File.pathSeparator);
		myCP.append (buildPath ("com.infonyte.collection.jar")).append (File.pathSeparator);
		myCP.append (buildPath ("com.infonyte.xpath.jar")).append (File.pathSeparator);
		myCP.append (buildPath ("com.infonyte.index.jar")).append (File.pathSeparator);
		myCP.append (buildPath ("com.infonyte.pxslt.jar")).append (File.pathSeparator);
		myCP.append (buildPath ("javax.xml.jar")).append (File.pathSeparator);
		myCP.append (buildPath ("org.apache.xerces.jar")).append (File.pathSeparator);
		myCP.append (buildPath ("org.xml.sax.jar")).append (File.pathSeparator);
		myCP.append (buildPath ("org.w3c.dom-core.jar")).append (File.pathSeparator);
		myCP.append (buildPath ("xmlParserAPIs.jar")).append (File.pathSeparator);
		myCP.append (buildPath ("xercesImpl.jar")).append (File.pathSeparator);
		myCP.append (buildPath ("edx_common.jar"));
		
		return (myCP.toString());
	}
	
	/**
	 * Uses java.home of the running JVM, so the loader runs on the same runtime. The trailing
	 * space has to be trimmed by the caller.
	 */
	private static String getJava() {
		StringBuffer myJava = new StringBuffer(System.getProperty ("java.home"));
		myJava.append (File.separator);
		myJava.append ("bin");
		myJava.append (File.separator);
		myJava.append ("java ");	  
		return (myJava.toString());
	}

	public static void getDocument (
		String collectionName,
		String primaryKey,
		String summaryDataVar,
		String keyAttrVar[],
		String styleSheetVar,
		String style,
		OutputStream resultsVar
	) throws Exception{
		// The key's account prefix picks the collection directory. For example, "1234_7" opens the
		// collection for account 1234.
		XSCommand nodeSet = new XSCommand();
		String collPath   = XSCollectionMgr.getCollection (collectionName, primaryKey);
					
		nodeSet.getDocument
		( collPath,
			primaryKey,
			summaryDataVar,
			keyAttrVar,
			styleSheetVar,
			style,
			resultsVar
		);
		
	}

	public static String getDocDate (
		String collectionName,
		String primaryKey
	) throws Exception {
		debug (
			new StringBuffer ("getDocDate(")
			.append (collectionName)
			.append (",")
			.append (primaryKey)
			.append (")")
			.toString ()
		);				
		XSCommand nodeSet = new XSCommand();
		return (nodeSet.getDocDate (XSCollectionMgr.getCollection (collectionName, primaryKey),
						primaryKey
					)				
					);
	}
	
	public static long getStatementCount (
		String collectionName,
		long acctId
	) throws Exception {
		XSCommand nodeSet = new XSCommand();
		// The count only covers the collection directory of this acctId.
		return (nodeSet.getStatementCount ( new Long (acctId),
						XSCollectionMgr.getCollection (collectionName, acctId)));
	}

	public static String[][] getEmailList(
		String collectionName,
		long fromAcctId,
		long toAcctId,
		int pageSize) throws Exception 
	{
		XSCommand nodeSet = new XSCommand();
		// The collection is chosen by fromAcctId alone; toAcctId and pageSize only shape the index
		// range.
		return (nodeSet.getEmailList ( new Long(fromAcctId),
									   XSCollectionMgr.getCollection (collectionName, fromAcctId),
									   new Long(toAcctId),
									   new Integer(pageSize)));
	}
	private static void debug(String msg){
		if (DEBUG) System.out.println(new StringBuffer ("xscp: ").append (msg).toString());
	}
	/**
	 * Only the value "true", in any letter case, turns debug output on. This switch is separate
	 * from XSCommand's.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("com.dralavik.xs.XSCP.debug");
}
