package com.dralavik.util.sort;

import java.util.Hashtable;

/**
 * Constants Useful constant for Sort package. debug,  output print statements,  and type values for 
 * integer parameter estimate, such as T_STRING 
 */

public class Constants {

    /**
     * DEBUG: Defined by the following system property: com.dralavik.sort.debug=true for debug printing,
     * the default is no debug output.
     */
    public final static boolean DEBUG = Boolean.getBoolean("com.dralavik.sort.debug");


    /**
     * DEFAULT_DATE_SEPARATOR = "/"
     */
    public final static String DEFAULT_DATE_SEPARATOR = "/";

    /**
     * UNDEFINED = -1
     */
    public final static int UNDEFINED = -1;

    /**
      * T_INTEGER = 0
     */
    public final static int T_INTEGER = 0;
    /**
     * T_DOUBLE = 1; 
     */
    public final static int T_DOUBLE = 1;
    /**
     * T_LONG = 3;
     */
    public final static int T_LONG = 3;

    /**
     * T_STRING = 20;
     */
    public final static int T_STRING = 20;

    /**
     * T_STRINGSENS = 21;
     */
    public final static int T_STRINGSENS = 21;

    /**
     * T_TimeAMPM  = 30;
     */
    public final static int T_TimeAMPM  = 30;

    /**
     * T_TimeHH = 31;
     */
    public final static int T_TimeHH = 31;

    /**
     * T_TimeHHMM = 32;
     */
    public final static int T_TimeHHMM = 32;

    /**
     * T_TimeHHMMSS = 33;
     */
    public final static int T_TimeHHMMSS = 33;

    /**
     * T_TimeMMSS = 34;
     */
    public final static int T_TimeMMSS = 34;

    /**
     * T_DATEYYYYMMDD = 71;
     */
    public final static int T_DATEYYYYMMDD = 71;

    /**
     * T_DATEMMDD= 72;
     */
    public final static int T_DATEMMDD = 72;

    /**
     * T_DATEDDMMYYYY= 73;
     */
    public final static int T_DATEDDMMYYYY = 73;

    /**
     * T_DATEMMDDYY= 74;
     */
    public final static int T_DATEMMDDYY = 74;

    /**
     * T_DATEMMDDYYYY = 75;
     */
    public final static int T_DATEMMDDYYYY = 75;

    /**
     * T_DATETIME  = 76;
     */
    public final static int T_DATETIME  = 76;


    /**
     * T_CURRENCY   = 80;
     */
    public final static int T_CURRENCY  = 80;

    /**
     * T_DOLLAR = 81;
     */
    public final static int T_DOLLAR = 81;

    /**
      * T_PERCENT = 82;
      */
    public final static int T_PERCENT = 82;

    /**
     * T_PHONE = 90;
     */
    public final static int T_PHONE = 90;



    /**
     * S_INTEGER = "I";
     */
    public final static String S_INTEGER = "I";
    /**
     * S_DOUBLE = "D";
     */
    public final static String S_DOUBLE  = "D";
    /**
     * S_STRING = "A:I";
     */
    public final static String S_STRING  = "A:I";
    /**
     * S_STRINGSENS = "A:C";
     */
    public final static String S_STRINGSENS  = "A:C";

    /**
     * S_DATEYYYYMMDD = "D:YYYYMMDD";
     */
    public final static String S_DATEYYYYMMDD = "D:YYYYMMDD";

    /**
     * S_DATEMMDD = "D:MMDD";
     */
    public final static String S_DATEMMDD = "D:MMDD";

    /**
     * S_DATEDDMMYYYY = "D:DDMMYYYY";
     */
    public final static String S_DATEDDMMYYYY = "D:DDMMYYYY";

    /**
     * S_DATEMMDDYY = "D:MMDDYY";
     */
    public final static String S_DATEMMDDYY = "D:MMDDYY";

    /**
     * S_DATEMMDDYYYY = "D:MMDDYYYY";
     */
    public final static String S_DATEMMDDYYYY = "D:MMDDYYYY";

    /**
     * S_TimeAMPM = "T:AMPM";
     */
    public final static String S_TimeAMPM = "T:AMPM";

    /**
     * S_TimeHH = "T:HH"; 
     */
    public final static String S_TimeHH = "T:HH";

    /**
     * S_TimeHHMM = "T:HHMM";
     */
    public final static String S_TimeHHMM = "T:HHMM";
    /**
     * S_TimeMMSS = "T:MMSS";
     */
    public final static String S_TimeMMSS = "T:MMSS";

    /**
     * S_TimeHHMMSS = "T:HHMMSS";
     */
    public final static String S_TimeHHMMSS = "T:HHMMSS";

    /**
     * S_LONG = "L";
     */
    public final static String S_LONG = "L";

    /**
     * S_CURRENCY = "C";
     */
    public final static String S_CURRENCY = "C";



     /**
     * S_PERCENT = "PERCENT";
     */
    public final static String S_PERCENT = "PERCENT";

     /**
     * S_DOLLAR = "DOLLAR";
     */
    public final static String S_DOLLAR = "DOLLAR";


    /**
     * S_PHONE = "P";
     */
    public final static String S_PHONE= "P";


    /**
     * SortableDataType= hash mapping datatypes to integer codes
     */
    public final static Hashtable SortableDataType = new Hashtable(19);
    static {
	// Keys are stored upper case because sortDataTypeInt upper-cases its argument before lookup. A
	// T_ code with no entry here, such as T_DATETIME, is never returned by sortDataTypeInt.
	synchronized(SortableDataType) {
	    SortableDataType.put(S_INTEGER, new Integer(T_INTEGER));
	    SortableDataType.put(S_DOUBLE, new Integer(T_DOUBLE));
	   
	    SortableDataType.put(S_STRING, new Integer(T_STRING));
	    SortableDataType.put(S_STRINGSENS, new Integer(T_STRINGSENS));

	    SortableDataType.put(S_TimeAMPM, new Integer(T_TimeAMPM));
	    SortableDataType.put(S_TimeHH, new Integer(T_TimeHH));
	    SortableDataType.put(S_TimeHHMM, new Integer(T_TimeHHMM));
	    SortableDataType.put(S_TimeMMSS, new Integer(T_TimeMMSS));
	    SortableDataType.put(S_TimeHHMMSS, new Integer(T_TimeHHMMSS));
	 
	    SortableDataType.put(S_DATEMMDD, new Integer(T_DATEMMDD));

	    SortableDataType.put(S_DATEDDMMYYYY, new Integer(T_DATEDDMMYYYY));

	    SortableDataType.put(S_DATEMMDDYY, new Integer(T_DATEMMDDYY));

	    SortableDataType.put(S_DATEMMDDYYYY, new Integer(T_DATEMMDDYYYY));

	    SortableDataType.put(S_DATEYYYYMMDD, new Integer(T_DATEYYYYMMDD));

	    SortableDataType.put(S_CURRENCY, new Integer(T_CURRENCY));

	    SortableDataType.put(S_PERCENT, new Integer(T_PERCENT));

	    SortableDataType.put(S_DOLLAR, new Integer(T_DOLLAR));

	    SortableDataType.put(S_LONG, new Integer (T_LONG));
	    SortableDataType.put(S_PHONE,new Integer (T_PHONE));
			   
	   

	}
    }// static 


    /**
     * sortDataTypeInt -- convert datatype as string to an integer  	
     * @param String datatype parameter 
     * @return   int integer code for datatype string
    */ 
    public static int sortDataTypeInt(String datatype) {
	// Maps a type string to its T_ code, ignoring case. Unknown strings give UNDEFINED (-1), and a
	// null datatype fails at toUpperCase.
	Integer ztype = null;
	String upcaseType = datatype.toUpperCase();
	ztype =(Integer)Constants.SortableDataType.get(upcaseType);
	if (ztype == null) {
	    // A date type may carry a one-character separator right after "D:". For example
	    // "d:-ddmmyyyy" becomes "D:DDMMYYYY" and yields 73. Only the single character at index 2
	    // is dropped.
	    if (upcaseType.startsWith("D:")) {
		// drop the separator character following "D:"
		ztype =(Integer)Constants.SortableDataType.get("D:"+upcaseType.substring(3));
	    }
	    // Reached both when the string is not a date type and when the separator-stripped form is
	    // also unknown.
	    if (ztype == null)
		return UNDEFINED;
	}
	    
	return ztype.intValue();
    } // sortDateTypeInt 

    /**
     * getDateSeparator 
     *      open question why not store as part of string rep and 
     *      relieve extraction burgen. 
     * 
     */
    public static String getDateSeparator(String date) throws Exception{
	// Reads the separator from a date type string. "D:-DDMMYYYY" gives "-", while "D:DDMMYYYY"
	// gives the default "/" because the pattern itself starts at index 2. Non-date strings give
	// null, and a bare "D:" has no index 2 and throws StringIndexOutOfBoundsException.
	String dateuc = date.toUpperCase();

	if (dateuc.startsWith("D:")) {
	    char dateseptmp = dateuc.charAt(2);

	   
	    switch (dateseptmp) {
	    case 'Y':
	    case 'M':
	    case 'D':	
		return DEFAULT_DATE_SEPARATOR ;
	    default:
		// A letter or digit here could not be told apart from pattern text, so it is rejected. The
		// string is already upper case, so lower-case letters are caught too.
		if (Character.isLetterOrDigit(dateseptmp))
		    throw new Exception ("Sort: Illegal date separator in position 3 in string: "+dateuc);
		else
		    return (""+dateseptmp);

	    }
	} else {
	    return null;
	} // else

    }

    /**
     * getTableId -- return id attribute  values for opening table tag
     * id must be enclosed in double quotes
     * @param   String htmlTable html table or fragment 
     * @param   int openElementX starting position to search for the opening quote
     * @param   int closeIdX last allowed index of the closing quote
     * @return  String id
     * @exception Exception 
     */
    public static String  getTableId(String htmlTable, int openElementX, int closeIdX ) throws Exception {
	// Returns the text between the first double quote at or after openElementX and the next quote.
	// For example, `<edx_table id="t1">` searched from 0 gives "t1". It throws when there is no
	// opening quote or when the closing quote lies beyond closeIdX, and adjacent quotes give an
	// empty id.
	String scheme = null;
	
	 int openIdX = htmlTable.indexOf("\"",openElementX);

	int openIdXEnd = htmlTable.indexOf("\"",openIdX+1) ;

	if ((openIdX < 0) || (openIdX == openIdXEnd) || (openIdXEnd > closeIdX))
	    throw new Exception ("WrapperTableSort: tableIdnot present in expected location");

	   scheme = htmlTable.substring(openIdX+1,openIdXEnd);

	   return scheme;
    }


    /**
     * rowBeginDelim -- row beginning delimeter
     */
     public final static String rowBeginDelim = "<tr";
    /**
     * rowEndDelim -- row ending rowend delimeter
     */
    public final static String rowEndDelim = "</tr>";

    /**
     * colBeginDelim -- col beginning delimeter
     */
    public final static String colBeginDelim = "<td";
    /**
     * colEndDelim -- col ending delimeter
     */
 public final static String  colEndDelim  = "</td>";

    /**
     * tableTagBeginDelim -- table beginning delimeter
     */
    public final static  String tableTagBeginDelim = "<edx_table";

    /**
     * tableTagEndDelim -- table ending delimeter
     */
    public final static String tableTagEndDelim = "</edx_table>";

    /**
     * tableBeginDelim -- table beginning delimeter
     */
    public final static  String tableBeginDelim = "<table";

    /**
     * tableEndDelim -- table ending delimeter
     */
    public final static String tableEndDelim = "</table>";


    /**
     * months -- hashtable mapping (lower case) MON format names (i.e., jan, feb, ... dec) 
     * to more programmer friendly MM representation 
     */
    public final static Hashtable months = new Hashtable(12);

    static {
	// Keys are lower-case three-letter names, so callers must lower-case before lookup. Values are
	// two-digit, zero-padded month numbers held as strings.
	months.put("jan", "01");
	months.put("feb", "02");
	months.put("mar", "03");
	months.put("apr", "04");
	months.put("may", "05");
	months.put("jun", "06");
	months.put("jul", "07");
	months.put("aug", "08");
	months.put("sep", "09");
	months.put("oct", "10");
	months.put("nov", "11");
	months.put("dec", "12");

    }


} // Constants
