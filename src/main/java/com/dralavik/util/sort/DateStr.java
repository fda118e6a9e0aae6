/*
 * Holds a date string split into year, month and day integers, and orders dates by those numbers.
 * The constructor trims the text and nulls it when blank; each subclass then splits the text by
 * its format and calls setYYMMDD, which parses the parts and validates the result.
 */
package com.dralavik.util.sort;

abstract public class DateStr  {






    public String dateStr = null;
    public String separator = null;

  

    public int month = 1;
    public int day = 1;
    /**
     * The defaults 0/1/1 survive for blank input and for parts a format omits, such as the year of
     * MMDD.
     */
    public int year = 0;




    public String getDateStr() { return this.dateStr; }
    public int getDay() { return this.day; }
    public int getMonth() { return this.month; }
    public int getYear() { return this.year; }
    public String getSeparator() { return this.separator; }

    public String toString() {
	StringBuffer sb = new StringBuffer();

	sb.append("<< ");
	sb.append("DateStr: '"+dateStr+"'" );
	sb.append("  year  = "+year);
	sb.append(" month = "+month);
	sb.append(" day = "+day+" >>");

	return sb.toString();
    }

    public final void setYYMMDD(String yearStr, String monthStr, String dayStr) throws Exception {

	// A null part keeps its current value, so only the given fields are parsed before the range
	// check.
	if (yearStr != null)
	    this.year  = processQty("year",yearStr); 
	if (monthStr != null) 
	    this.month = processQty("month",monthStr); 
	if (dayStr != null) 
	    this.day = processQty("day",dayStr); 

	validateDate();

    }

    public final int processQty(String type, String qtyStr) throws Exception{
	boolean error = false;

	if (qtyStr == null) {
	    error = true;
	}

	int len = qtyStr.length(); 
	// at most four digits
	if (len == 0 || len > 4) {  								    
	    error = true;
	}

	if (error) {
	    throw new Exception("Date string no integer for "+type+" in  "+dateStr); 
	}		

	return Integer.parseInt(qtyStr);

    } // processQty

    public void validateDate() throws Exception{
	boolean error  = false;
	// Each failing check overwrites errType, so the message names the last bad field in year,
	// month, day order; day is bounded to 1..31 for every month.
	String errType = null;
	if (this.year < 0 || this.year > 3000) {
	    errType  = "year";
	    error = true;
	} 

	if (this.month < 1 || this.month > 12) {
	    errType  = "month";
	    error = true;
	}

	if (this.day < 1 || this.day > 31) {
	    errType  = "day";
	    error = true;
	}

	if (error) {
	    throw new Exception("DateStr: invalid "+errType+" in date string = "+this.dateStr+
				". Year = "+this.year+
				" month = "+this.month+ " day = "+this.day);
	}

    }

    public  DateStr(String dateStr,String separator) throws Exception {

	this.separator = separator;

	if (dateStr == null) {
	    return;
	}

	this.dateStr = dateStr.trim();
	if (this.dateStr.length() == 0) {
	    this.dateStr = null;
	    return;
	}   
    }
      
    /**
     * compareTo 
     */
    public int  compareTo(DateStr other) {
	
	// Day is compared only when year and month match, e.g. 2020/03/01 against 2020/01/31 returns 3
	// - 1 = 2.
	if (this.getYear() != other.getYear()) 
	    return this.getYear() - other.getYear();
	
	if (this.getMonth() != other.getMonth()) 
	    return this.getMonth() - other.getMonth();

    	return this.getDay() - other.getDay();
    
    }

} // DateStr
