package com.dralavik.util.sort;

public class Percent {

    private static boolean DEBUG =  Constants.DEBUG;
    Double amount = null;

    /**
     * Percent: (String) constructor
     * signature represents percentamount
     */
    public Percent (String percentamt) throws Exception {
	// Every space and '%' is removed and the rest is parsed as given, with no division by 100, so
	// "12.5 %" gives 12.5. Null, empty or only "%" gives 0. Commas are not removed, so "1,000%"
	// throws NumberFormatException.
	String strippedPercentAmtStr = this.stripPercentSignAndBlanks(percentamt);
	if (strippedPercentAmtStr == null || strippedPercentAmtStr.length() == 0) {
	    this.amount = new Double(0); 
	} else {
	    this.amount = new Double(strippedPercentAmtStr);
	}
    }

    /**
     * getAmountDouble -- get amount worker member as a java double object -- not a scalar primitive double.
     */
    public Double getAmountDouble() {
     	return this.amount;
    }

    /**
     * compareTo(Percent)
     */
    public int compareTo(Percent other) {
	return this.getAmountDouble().compareTo(other.getAmountDouble() );	
    }


    /**
     * toString
     */
    public String toString() {
	StringBuffer sb = new StringBuffer();

	sb.append("<< ");
	sb.append("PercentStr: '"+amount.toString()+">>");


	return sb.toString();
    }

    /**
     * stripPercentSignAndBlanks -- returns string without the % and blanks
     */
    private  String stripPercentSignAndBlanks(String amtStr) {
	if (amtStr == null)
	    return null;
	StringBuffer retval = new StringBuffer();
	int myLen = amtStr.length();
	char tmp = 0;
	for (int i = 0; i < myLen; i++) {
	    tmp = amtStr.charAt(i);
	    switch (tmp) {
	    case ' ':
	    case '%':
		break;
	    default:
		retval.append(tmp);
		break;
	    } // switch
	} // for loop 
	return retval.toString();
    }
	

} // Percent
