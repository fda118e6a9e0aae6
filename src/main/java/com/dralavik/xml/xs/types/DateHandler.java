/*
 * Turns date text into an eight-digit yyyyMMdd string so that dates compare in order as plain
 * strings. The constructor passes the mask to init, which builds the parser; normalize parses with
 * it and reformats through the fixed formatter, and gives "0" for null or unreadable input.
 */
package com.dralavik.xml.xs.types;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * The DateHandler class should be use for Date types - it converts
 * them to the format yyyymmdd
 *
 */
public class DateHandler implements ITypeHandler {

    /** Spec MUST start with "Date:" */
    static final String NEGATIVE_INFINITY = "0";
    static final String normfmt = "yyyyMMdd";
    SimpleDateFormat    parser = null;
    SimpleDateFormat    formatter = new SimpleDateFormat (normfmt);

    public DateHandler (String mask) throws TypeHandlerException
	{	
	    init (mask);
	}

    public void init (String mask) throws TypeHandlerException
	{	
	    if (!mask.startsWith (DateType))
		throw new TypeHandlerException ("Invalid Date spec: "+mask);

	    // Only the first colon is cut, so "Date:dd-MM-yyyy" leaves the pattern "dd-MM-yyyy".
	    String parsing_spec = mask.substring (mask.indexOf (":")+1);
	    parser = new SimpleDateFormat (parsing_spec);
	}
	
    public String normalize (String v)
	{	
	    if (null == v)
		return (NEGATIVE_INFINITY);

	    ParsePosition	p = new ParsePosition (0);
	    // This overload returns null instead of throwing when nothing matches, and text after a
	    // matched date is ignored; default lenient parsing lets "14/14/02" roll forward into a
	    // later date.
	    java.util.Date d = parser.parse (v, p);

	    if (null == d)
		return (NEGATIVE_INFINITY);
	    
	    return (formatter.format (d));
	}
    /** test driver */
    public static void main (String [] argv) 
	{
	    String [][] testdata = {	
		{"Date:M/d/yy","1/2/02"} 
		, {"Date:M/d/yy","14/14/02"}
		, {"Date:M/d/yy","1/2/98"}
		, {"Date:dd-MM-yyyy", "01-01-1994"}
		, {"Date:dd-MM-yyyy", "99-12-1994"}
	    };
	    try {
		for (int i=0; i < testdata.length; i++) {

		    String mask = testdata [i][0];
		    String v = testdata [i][1];

		    DateHandler sh = new DateHandler (mask);
		    System.out.println (sh.normalize (v));
		}
	    }
	    catch (Exception e) {
		e.printStackTrace ();
	    }
	}
}
