package com.dralavik.util.sort;

public class Dollar {

    private static boolean DEBUG =  Constants.DEBUG;
    Currency amount = null;

    /**
     * Dollar: (String) constructor
     * signature represents dollaramount
     */
    public Dollar (String dollaramt) throws Exception {
	// Every space and '$' is removed before Currency parses, so "$ (1,200.00)" gives -1200.0. Null
	// or empty input gives 0.
	this.amount = new Currency(this.stripDollarSignAndBlanks(dollaramt));
    }

    /**
     * getAmountDouble -- get amount worker member as a java double object -- not a scalar primitive double.
     */
    public Double getAmountDouble() {
     	return this.amount.getAmountDouble();
    }

    /**
     * compareTo(Dollar)
     */
    public int compareTo(Dollar other) {

	// Compares unrounded amounts, as Currency does.
	return this.getAmountDouble().compareTo(other.getAmountDouble() );	

    }


    /**
     * toString
     */
    public String toString() {
	StringBuffer sb = new StringBuffer();

	sb.append("<< ");
	sb.append("DollarStr: '"+amount.toString()+">>");


	return sb.toString();
    }

    /**
     * stripDollarSignAndBlanks -- returns string
     * of $amt without the $ and blanks
     */
    private  String stripDollarSignAndBlanks(String amtStr) {
	if (amtStr == null)
	    return null;
	StringBuffer retval = new StringBuffer();
	int myLen = amtStr.length();
	char tmp = 0;
	for (int i = 0; i < myLen; i++) {
	    tmp = amtStr.charAt(i);
	    switch (tmp) {
	    // Only the space character is removed here. Other whitespace is left to Currency's trim,
	    // which strips only the ends.
	    case ' ':
	    case '$':
		break;
	    default:
		retval.append(tmp);
		break;
	    } // switch
	} // for loop 
	return retval.toString();
    }
	





} // Dollar
