package com.dralavik.xml.xs.types;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * The CurrencyHandler class should be use for Currency types - it
 * converts a real number to an integer (in pennies), with a prefix
 * to enforce sort order. 
 * Negative numbers are represented as left-signed  ones complement,
 * with positive infinity as "9", and negative infinity as "0"
 *
 */

public class CurrencyHandler implements ITypeHandler {


    /** Spec MUST start with "Currency:n:fmt" 
        where n is the precision IMPORTANT fmt MUST FOLLOW MS Conventions (e.g. - signs or CR signs on trailing etc...) */
    String            normfmt = "#";
    DecimalFormat     formatter = null;

    /** Parsing fmt is derived from spec */
    DecimalFormat parser = null;
    String parsingspec = null;

    int               precision = 0;
    long              max_val = 0;
    String              NEGATIVE_INFINITY = "0";
    String              NEGATIVE_PREFIX = "1";
    String              POSITIVE_PREFIX = "8";
    String              POSITIVE_INFINITY = "9";

    public CurrencyHandler (String mask) throws TypeHandlerException {
	init (mask);
    }

    public void init (String mask) throws TypeHandlerException
	{	
	    if (!mask.startsWith (CurrencyType))
		throw new TypeHandlerException ("Invalid Currency spec: "+mask);

	    StringTokenizer st = new StringTokenizer (mask, ":");

	    if (st.countTokens() < 3)
		throw new TypeHandlerException ("Invalid Currency spec: "+mask);

	    if (!st.nextToken().equals(CurrencyType))
		throw new TypeHandlerException ("Invalid Currency spec: "+mask);
	    
	    precision = Integer.valueOf(st.nextToken());
	    max_val = (long)(Math.pow (10, precision)-1.0);
	    /* take the rest of the spec (colons included) and drop the leading separator */
	    parsingspec = st.nextToken("\u0007");	    
	    parsingspec = parsingspec.substring (1);

	    parser = new DecimalFormat (parsingspec);

	    formatter = new DecimalFormat (normfmt);
	    formatter.setMaximumIntegerDigits (precision);
	    formatter.setMinimumIntegerDigits (precision);
	}

    long adjust (long val) {
	if (val > max_val) 
	    val = max_val; // positive infinity
	if (val <= (-max_val+1)) 
	    val = -max_val+1; // negative infinity
	return (NumericSupport.onesComplement (precision, val));
    }

    /** Values outside of range are truncated at maximum */
    public String normalize (String v) {	
	if (null == v)
	    return (NEGATIVE_INFINITY);

	long		lval;

	try {
	    lval = Math.round(parser.parse(v).doubleValue() * 100.0); // use penny values
	    String	prefix = POSITIVE_PREFIX;
	    if (lval < 0) 
		prefix = NEGATIVE_PREFIX;
	    return (prefix + formatter.format (adjust (lval)));
	}
	catch (ParseException pe) {
	    return (NEGATIVE_INFINITY);
	}
    }
    

    static void debug (String s)
	{
	    System.out.println (s);
	}

    /** test driver */
    public static void main (String [] argv) 
	{
	    String [][] testdata = {	
		{"Currency:6:#","100"}
		, {"Currency:6:#","100 "} 
		, {"Currency:6:+#", "+100 "}
		, {"Currency:6:+#", "100 "} 
		, {"Currency:6:#","100000"} // too big
		, {"Currency:6:#.#","100.01"} 
		, {"Currency:6:#.##","100.01"} 
		, {"Currency:6:#.###","100.01"} 
		, {"Currency:6:#.###","0.123"} 
		, {"Currency:6:#","-.01"} 
		, {"Currency:6:#","-.1"} 
		, {"Currency:6:#","-1"} 
		, {"Currency:6:#","-10"} 
		, {"Currency:6:#","-100"} 
		, {"Currency:6:#;(#)","(0.01) "} 
		, {"Currency:6:#;(#)","(1)"} 
		, {"Currency:6:#;#CR","1CR"} 
	    };

	    for (int i=0; i < testdata.length; i++) {

		String mask = testdata [i][0];
		String v = testdata [i][1];
		
		try {
		    CurrencyHandler sh = new CurrencyHandler (mask);
		    System.out.println ("(" + mask + "," + v + ") --> "+ sh.normalize (v));
		}
		catch (Exception e) {
		    e.printStackTrace ();
		}
	    }

	}

}
