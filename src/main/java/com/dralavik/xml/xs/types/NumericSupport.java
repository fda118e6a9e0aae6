package com.dralavik.xml.xs.types;

/**
 * The NumericSupport class provides methods like one-s complement that
 * the type handlers can use
 */
public class NumericSupport {
    private NumericSupport () {}
    
    public static long onesComplement (long precision, long val) 
	{
	    if (val >= 0)
		return (val);
	    // Negatives map to 10^precision - 1 + val, e.g. precision 3 and -1 give 998.
	    return ((long)(Math.pow (10, precision)-1.0)+val);
	}

    public static void main (String [] argv)
	{
	    System.out.println (onesComplement (3, -1));
	}
}
