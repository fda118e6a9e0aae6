/*
 * Works like the date handler but writes the fourteen-digit yyyyMMddHHmmss form, so date and time
 * of day sort together as text. The parser pattern is the mask after its first colon, and null or
 * unparsable input becomes "0".
 */
package com.dralavik.xml.xs.types;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * The DateTimeHandler class should be use for DateTime types - it converts
 * them to the format yyyymmddHHmmss
 *
 */
public class DateTimeHandler implements ITypeHandler {

    /** Spec MUST start with "DateTime:" */
    static final String NEGATIVE_INFINITY = "0";
    static final String normfmt = "yyyyMMddHHmmss";
    SimpleDateFormat    parser = null;
    SimpleDateFormat    formatter = new SimpleDateFormat (normfmt);

    public DateTimeHandler (String mask) throws TypeHandlerException
	{	
	    init (mask);
	}

    public void init (String mask) throws TypeHandlerException
	{	
	    if (!mask.startsWith (DateTimeType))
		throw new TypeHandlerException ("Invalid DateTime spec: "+mask);

	    String parsing_spec = mask.substring (mask.indexOf (":")+1);
	    parser = new SimpleDateFormat (parsing_spec);
	}
	
    public String normalize (String v)
	{	
	    if (null == v)
		return (NEGATIVE_INFINITY);
	    ParsePosition	p = new ParsePosition (0);
	    // Returns null rather than throwing when nothing matches, and the check below turns that
	    // into "0".
	    java.util.Date d = parser.parse (v, p);

	    if (null == d)
		return (NEGATIVE_INFINITY);
	    
	    return (formatter.format (d));
	}

}
