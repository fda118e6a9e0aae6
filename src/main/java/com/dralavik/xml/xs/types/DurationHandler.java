package com.dralavik.xml.xs.types;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * The DurationHandler class should be use for Time duration types - it converts
 * a time duration (such as "01:00:00" for 1 hour ) to raw seconds (3600).
 * Hours (H) are converted by multiplying by 3600 secs/hr
 * Mins (M) are converted by multiplying by 60 secs/min
 * Secs (S) are kept as they are
 *
 */
public class DurationHandler implements ITypeHandler {

    /** Spec MUST start with "Duration:" */
    static final String NEGATIVE_INFINITY = "0";
    static final String                normfmt = "#";
    DecimalFormat    formatter = null;
    String             parsingspec = null;
    long                 max_val = 0;

    public DurationHandler (String mask) throws TypeHandlerException {	
	init (mask);
    }

    public void init (String mask) throws TypeHandlerException {	
	if (!mask.startsWith (DurationType))
	    throw new TypeHandlerException ("Invalid Duration spec: "+mask);

	StringTokenizer st = new StringTokenizer (mask, ":");

	if (st.countTokens() < 3)
	    throw new TypeHandlerException ("Invalid Duration spec: "+mask);

	if (!st.nextToken().equals (DurationType))
	    throw new TypeHandlerException ("Invalid Duration spec: "+mask);

	int precision = Integer.valueOf(st.nextToken());
	max_val = (long)(Math.pow (10, precision)-1.0);
	parsingspec = st.nextToken("\u0007");
	parsingspec = parsingspec.substring (1);

	debug ("init: maxval: "+max_val+" fmt: "+parsingspec);

	formatter = new DecimalFormat (normfmt);
	formatter.setMaximumIntegerDigits (precision);
	formatter.setMinimumIntegerDigits (precision);
    }
    
    boolean isSpecial (char c)
	{
	    if (c == 'M' || 
		c == 'H' || 
		c == 'S')
		return (true);
	    return (false);
	}

    long normalize (char special_char, long num)
	{
	    long normalized = 0;
	    switch (special_char) {
	    case 'M':
		normalized = num * 60;
		break;
	    case 'H':
		normalized = num * 3600;
		break;
	    case 'S':
		normalized = num;
		break;
	    default:
	    }
	    return (normalized);
	}

    long parse (String v) throws TypeHandlerException {	
	if (null == parsingspec)
	    return (0);

	if (0 == max_val)
	    return (0);

	return (parse (parsingspec, 0, v, 0));
    }


    // given time fmt and actual value, the fmt chars are:
    // H - hours (normalized to seconds)
    // M - minutes (normalized to seconds)
    // S - seconds (kept as seconds)
    // any other fmt char must match the value literally
    long parse (String fmt, int fmt_idx, String val, int val_idx) 
	throws TypeHandlerException
	{
	    debug ("parse("+fmt.substring (fmt_idx)+","+val.substring (val_idx)+")");
	    if (fmt_idx >= fmt.length())
		return ((long)0);

	    if (val_idx >= val.length())
		return ((long)0);
	
	    char val_c, fmt_c;
	    
	    fmt_c = fmt.charAt (fmt_idx);
	    val_c = val.charAt (val_idx);

	    if (!isSpecial (fmt_c)) {
		if (val_c != fmt_c)
		    throw new TypeHandlerException ("Invalid Duration pattern: "+fmt+" value: "+val);
		return (parse (fmt, fmt_idx+1, val, val_idx+1));
	    }

	    /* check for repeating fmt chars */
	    int cnt = 0; // indicates number of repeated characters 
	    while (fmt_idx+cnt < fmt.length () && fmt.charAt (fmt_idx+cnt) == fmt_c)
		cnt++;

	    long normalized = 0; // normalized time in seconds

	    /* handle special case of a single char */
	    if (1 == cnt) {
		// parse from value greedily to find longest number string
		int j = 0;
		while (true) {
		    char c;
		    
		    try {
			c = val.charAt (val_idx+j);
		    }
		    catch (StringIndexOutOfBoundsException soobe) {
			break;
		    }
			    
		    if (Character.isDigit(c)) {
			normalized = normalized*10 + (long)Character.digit (c, 10);
			j++;
		    }
		    else {
			break;
		    }
		}
		return (normalize (fmt_c, normalized) + parse (fmt, fmt_idx+1, val, val_idx+j));
	    }

	    // read exactly cnt digits from the value
	    for (int j=0; j < cnt; j++) {

		if (val_idx+j >= val.length())
		    throw new TypeHandlerException ("Invalid value string - too short: "+val);

		char c = val.charAt (val_idx+j);
		
		if (Character.isDigit(c)) 
		    normalized = normalized*10 + (long)Character.digit (c, 10);
		else 
		    throw new TypeHandlerException ("Invalid value string at position "+(val_idx+j)+ " : "+val);
	    }

	    return (normalize (fmt_c, normalized) + parse (fmt, fmt_idx+cnt, val, val_idx+cnt));
	}

    /** Values outside of range are truncated at maximum */
    public String normalize (String v) {	
	if (null == v)
	    return (NEGATIVE_INFINITY);
	long lval=(long)0;

	try {
	    lval = parse (v);
	    if (lval >= max_val)
		lval = max_val;
	    return (formatter.format (lval));
	}
	catch (TypeHandlerException the) {
	    return (NEGATIVE_INFINITY);
	}
    }

    static final boolean DEBUG = Boolean.getBoolean ("com.dralavik.tasks.xmlloader.xstypes.debug");

    static void debug (String s)
	{
	    if (DEBUG)
		System.out.println (s);
	}

    /** test driver */
    public static void main (String [] argv) 
	{
	    String [][] testdata = {	
		{"Duration:4:H^M","1^0"} 
		, {"Duration:4:H^M","0^0"} 
		, {"Duration:4:H^M","10^2"} 
		, {"Duration:4:HH^MM","01^10"} 
		, {"Duration:4:HH:MM","01:10"} 
		, {"Duration:4:HHMM","0110"} 
		, {"Duration:4:HHMM","0110"} 
		, {"Duration:4:HHMM","011"} 
		, {"Duration:4:HHMM","01111"} 
		, {"Duration:4:HHMMSS","101111"} 
		, {"Duration:10:HHMMSS","101111"}
	    };

	    for (int i=0; i < testdata.length; i++) {

		String mask = testdata [i][0];
		String v = testdata [i][1];
		
		try {
		    DurationHandler sh = new DurationHandler (mask);
		    System.out.println ("(" + mask + "," + v + ") --> "+ sh.normalize (v));
		}
		catch (Exception e) {
		    e.printStackTrace ();
		}
	    }

	}
}
