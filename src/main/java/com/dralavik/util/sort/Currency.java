package com.dralavik.util.sort;

/**
 * Currency   conceptually is  signed double with two 
 *  digits after the decimal point. 
 */
public class Currency  {
    private static boolean DEBUG =  com.dralavik.util.sort.Constants.DEBUG ;


    // uses Double to get everything that implementation implies.
    private Double amount = null;

    /**
     * (String) Constructor
    */
    public Currency (String amountStr) throws Exception {

	if (amountStr == null || amountStr.length() == 0) {
	    this.amount = new Double(0); 
	} else {
	    this.amount = new Double(parseCurrency(amountStr));
	}
    } // Currency(String)
     

    /**
       (double) constructor
    */
    public Currency (double value) {
	this.amount = new Double(value);
    }


    /**
     * getter
    */
    public double getAmount () { return amount.doubleValue(); }



    /**
     * getAmountPrecision2 -- simulates precision::2 by rounding value
     */
    private double getAmountPrecision2() {
	return precision2Val(this.getAmount());
    }

    /**
     * getAmountDouble -- get amount member as a java double object -- not a scalar primitive double.
     */
    public Double getAmountDouble() {
     	return this.amount;
    }



    /**
     * compareTo(Currency)
     */
    public int  compareTo(Currency other) {

	// Compares the unrounded amounts, so 1.004 and 1.001 differ even though both format as 1.00.
	int val = this.getAmountDouble().compareTo(other.getAmountDouble());
		
	return val;
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();

	sb.append("<< ");
	sb.append("AmountStr: '"+precision2Format()+"'\n" );
	sb.append("  amount = "+this.amount+"\n");
	sb.append(" paranFormat = "+paranFormat()+"\n");
	sb.append(" paranCommaFormat = "+paranCommaFormat()+"\n");
	sb.append(" commaFormat = "+commaFormat());
	sb.append(" >>");

	return sb.toString();
    }

    /**
     * Formats the absolute value with two decimals and thousands commas, and callers add the sign.
     * For example, 1234567.5 gives "1234567.50", whose 7-digit integer part splits into a leading
     * group "1" and then "234" and "567", giving "1,234,567.50".
     */
    private static String insertCommas(double amt) {
	String precToStr = precision2Str(java.lang.Math.abs(amt));
	int dpoint = precToStr.indexOf(".");
	String sub = precToStr.substring(0,dpoint);

	int subLen = sub.length();
	if (subLen > 3 ) {
	    StringBuffer sb = new StringBuffer();
    

	    int groups = subLen / 3;
	    int cnt = groups * 3;
	    int remainder = subLen - cnt;
	    cnt = remainder;
	    if (remainder != 0 ) {
		sb.append(sub.substring(0,remainder));
		sb.append(",");
	    }
	    for (int i = cnt; i < subLen; i = i + 3) {
		String group = sub.substring(i,i+3); 
		sb.append(group);
		// No comma after the last group before the decimal point.
		if (i+3 != subLen)
		    sb.append(",");
	    }
	    sb.append(precToStr.substring(dpoint));
	    precToStr =  sb.toString();
	} // if subLen... 
    
    
    
	return precToStr;
    }


    /**
     * paren format for negative 
     */
    public String paranFormat( ) {
	String retval = null;

	double valToFormat = this.getAmountPrecision2();
    
	double gtZero = java.lang.Math.abs(valToFormat);
	String precToStr = precision2Str(gtZero);
	if (valToFormat >= 0) {
	    retval =  precision2Str(valToFormat);
	   
	} else {
	    retval =  "("+precToStr+")";
	}
	return retval;
    }

    public String precision2Format() {
	return precision2Str(this.getAmountPrecision2());
    }
    /**
     * comma'd format for positive and negative numbers
     */
    public String commaFormat() {
	String boundary = null;
	String retval = null;
	double val2Format = this.getAmountPrecision2();
	boundary = insertCommas(val2Format);
	if ( val2Format < 0) {
	    retval = new StringBuffer().append("-").append(boundary).toString();
	} else {
	    retval = boundary;
	}
	return retval;
    }

    /**
     * paranCommaFormat 
     */
    public String paranCommaFormat() {
   	String boundary = null;
	String retval = null;
	double val2Format = this.getAmountPrecision2();
	boundary = insertCommas(val2Format);
	if ( val2Format < 0) {
	    StringBuffer sb = new StringBuffer();
	    sb.append("(").append(boundary).append(")");
	    retval = sb.toString();
	} else {
	    retval = boundary;
	}
	return retval;
    }

    /***
     * stripCommas from amount
     */
    private static String stripCommas(String amtStr) {
	// Removes every comma wherever it appears, so "1,2,3" parses as 123.
	if (amtStr == null)
	    return null;
	StringBuffer retval = new StringBuffer();
	int myLen = amtStr.length();
	char tmp = 0;
	for (int i = 0; i < myLen; i++) {
	    tmp = amtStr.charAt(i);
	    switch (tmp) {
	    case ',':
		break;
	    default:
		retval.append(tmp);
		break;
	    } // switch
	} // for loop 
	return retval.toString();
    }

    /**
     * parseCurrency(String amountStr)
     * @exception Exception 
     */
    private static double parseCurrency(String amountStr) throws Exception {


	// Trims, drops commas and treats an amount wrapped in parentheses as negative, so "(1,234.50)"
	// gives -1234.5. Anything Double.parseDouble rejects throws NumberFormatException.
	double retval = 0;

	String amountStrTmp = amountStr.trim();

	// strip commas  
	amountStrTmp = stripCommas(amountStrTmp);


	// check for parens 
	int amtLen = amountStrTmp.length();
	// Both ends must be parentheses. A single one is left in place and fails the parse.
	boolean parensExist = (amountStrTmp.charAt(0) == '(' && amountStrTmp.charAt(amtLen-1) == ')');
	// make adjustment to value
	if (parensExist) {
	    amountStrTmp = amountStrTmp.substring(1,amtLen-1); // trim parens		
	}
	// parse 
	retval = Double.parseDouble(amountStrTmp);


	// check for parens 
	if (parensExist) {
	    // make adjustment to value
	    retval = -retval;
	}
	return retval;

    }
    /**
     * precision2Val -- simulates precision of 2 by rounding.
     */
    private static double precision2Val (double amount) {


	// Rounds to cents with Math.round, halves going upward. For example, 12.3456 becomes 1234.56,
	// rounds to 1235 and gives 12.35.
	double work = Math.round(amount*100);
	double retval = work / 100.;

	return retval;
    }

    /**
     * precision2Str -- simulates precision of 2 in the string form.
     */
    private static String precision2Str (double amount) {

	// Double.toString switches to E notation for large or tiny magnitudes (e.g. 1.23456789E7), so
	// those values are rewritten as plain text with exactly two decimals.
	String workInt = ""+amount;
	if (workInt.indexOf("E") >= 0) {
	    workInt = java.math.BigDecimal.valueOf(amount).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
	}
	int idx = workInt.indexOf(".")+2;

	// Pads only when exactly one digit follows the point. Longer fractions are left as they are,
	// which is why callers round first.
	if (idx == workInt.length()) {
	    workInt = workInt+"0"; // e.g. 1.2 to 1.20
	}
  	return workInt;

    }

} // Currency
