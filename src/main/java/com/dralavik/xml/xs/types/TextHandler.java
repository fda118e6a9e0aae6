package com.dralavik.xml.xs.types;

import java.util.StringTokenizer;

/**
 * The TextHandler class should be use for Text types - it keeps the
 * value as is, optionally lower-casing it ("ignorecase") and suppressing
 * null or empty values ("ignorenulls")
 *
 */
public class TextHandler implements ITypeHandler {

    static final String NEGATIVE_INFINITY = "";
    boolean ignorecase = false;
    boolean ignorenulls = false;
	
    public TextHandler (String mask) throws TypeHandlerException {
	init (mask);
    }

    public void init (String mask) 
	throws TypeHandlerException {

	if (!mask.startsWith (TextType))
	    throw new TypeHandlerException ("Invalid Text spec: "+mask);

	StringTokenizer st = new StringTokenizer (mask, ":");

	// A bare "Text" or "Text:" mask leaves both options off.
	if (st.countTokens() < 2)
	    return; 

	st.nextToken(); // get rid of "Text"
	// Only the second colon-separated field is read. Options are "|"-separated and matched
	// exactly; unknown ones are ignored.
	st = new StringTokenizer (st.nextToken(), "|");

	while (st.hasMoreTokens ())
	    {
		String s = st.nextToken ();
	       
		if (null == s)
		    continue; 

		if (s.equals ("ignorecase"))
		    ignorecase = true;

		if (s.equals ("ignorenulls"))
		    ignorenulls = true;
	    }
	
    }

    public String normalize (String v) throws TypeHandlerException 
	{	
	    if ((null == v) || 
		(v.equals (NEGATIVE_INFINITY))) {

		// Null and empty are treated alike. With ignorenulls the value is suppressed by exception
		// instead of returned.
		if (ignorenulls)
		    throw new TypeHandlerSuppressException ("ignorenulls");
		return (NEGATIVE_INFINITY);
	    }

	    if (ignorecase) 
		return v.toLowerCase ();
	    else 
		return (v);
	}
}
