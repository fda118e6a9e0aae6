/*
 * Splits an HTML string into the pieces that start at a begin delimiter and end at the next end
 * delimiter, storing them in order in a Vector read by index. With ignoreCase the search runs on
 * an uppercased copy while tokens are cut from the original input, so they keep their case.
 */
package com.dralavik.util.sort;

import java.io.PrintWriter;
import java.util.Vector;

class HTMLStrTokenizer   {

    private Vector tokenVec = null;

    /**
     * Constructor 
     */
    public HTMLStrTokenizer(String input, 
			    String begDelim, String endDelim, 
			    boolean returnDelims,
			    boolean ignoreCase) {
	
	
	// initialize Vector 
	this.tokenVec = new Vector();
	String htmlStrTmp = null;

	if (ignoreCase) {
	    htmlStrTmp = input.toUpperCase();
	    begDelim = begDelim.toUpperCase();
	    endDelim = endDelim.toUpperCase();
	} else {
	    htmlStrTmp = input;
	}  


	// short cut some computation 
	int beginLen = begDelim.length();
	int endLen = endDelim.length();
	int lastIdx = 0;

	// begin scanning at beginning of Str
  	int beg = 0;
	int end = 0;

	// Each begin search resumes at the last end delimiter found; a begin with no later end stops
	// the scan and is dropped.
	while ((beg  = htmlStrTmp.indexOf(begDelim,lastIdx)) != -1) {
  
	    // Scanning is inbound end string
 	    end = htmlStrTmp.indexOf(endDelim,beg+1);

	    if (end != -1) {
		lastIdx = end;
	    } else {
		lastIdx = beg;
		break;
	    }

	    if (returnDelims) {
		this.tokenVec.addElement(input.substring(beg,end+endLen));
	    } 
	    else {	 // return between or ignore delimeters
		// E.g. "<tr a>x</tr>" with "<tr" and "</tr>" gives " a>x" here, or the whole string with
		// returnDelims.
		this.tokenVec.addElement(input.substring(beg+beginLen,end));
	    }
	}

    } // StrTokenizer

    /**
     * Case sensitive Constructor 
     */
    public HTMLStrTokenizer(String input, 
		     String begDelim, String endDelim, 
		     boolean returnDelims) {

	this(input,begDelim, endDelim,  returnDelims, false);
    }



    public Vector getTokenVector() { return this.tokenVec;}

    public int getTokenCount() { return this.tokenVec.size(); }


    public String getToken(int refidx) throws Exception {

	String retval = null;
	try {
	    retval = (String)this.tokenVec.elementAt(refidx) ;
	} catch (Exception illegalIndex) {
	    // Out-of-range indexes get a descriptive message; other failures are rethrown unchanged.
	    if (refidx < 0 || refidx >= getTokenCount())  
		throw new Exception ("StrTokenizer: illegal element access "+refidx);
	   
	    throw illegalIndex;
	}

	return retval;
    }

    public void debugPrint(PrintWriter pw)  {

	try  {

	    int myLen = getTokenCount();
	    for (int i = 0; i < myLen; i++) {
		pw.println("token[ "+i+" ]: "+getToken(i));
	    }
	    pw.flush();
	
	} catch (Exception exc) {
	    exc.printStackTrace();
	    pw.println(exc.getMessage());
	}
    }

}
