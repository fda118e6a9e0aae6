/*
 * Normalizes time-of-day text to six-digit HHmmss, using a parser built from the mask after its
 * first colon and a fixed 24-hour formatter; null or unparsable input gives "0".
 */
package com.dralavik.xml.xs.types;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * The TimeHandler class should be use for Time types - it converts
 * them to the format HHmmss
 *
 */
public class TimeHandler implements ITypeHandler {

    /** Spec MUST start with "Time:" */
    static final String NEGATIVE_INFINITY = "0";
    static final String               normfmt = "HHmmss";
    SimpleDateFormat                 parser = null;
    SimpleDateFormat            formatter = new SimpleDateFormat (normfmt);

    public TimeHandler (String mask) throws TypeHandlerException
	{	
	    init (mask);
	}

    public void init (String mask) throws TypeHandlerException
	{	
	    if (!mask.startsWith (TimeType))
		throw new TypeHandlerException ("Invalid Time spec: "+mask);

	    // Only the first colon is cut, so "Time:HH:mm" leaves the pattern "HH:mm".
	    String parsing_spec = mask.substring (mask.indexOf (":")+1);
	    parser = new SimpleDateFormat (parsing_spec);
	}
	
    public String normalize (String v)
	{	
	    if (null == v)
		return (NEGATIVE_INFINITY);
	    
	    ParsePosition	p = new ParsePosition (0);
	    java.util.Date d = parser.parse (v, p);

	    if (null == d)
		return (NEGATIVE_INFINITY);
	    
	    // Only the time fields reach the output; any date part the parser filled in is dropped.
	    return (formatter.format (d));
	}

}
