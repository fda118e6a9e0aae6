package com.dralavik.util.sort;

class DateYYYYMMDD extends DateStr {

    /**
     * Splits on the first two separators, so "2023-12-25" with "-" gives year 2023, month 12, day
     * 25. Null or blank input leaves the defaults.
     */
    public DateYYYYMMDD(String dateStr, String dateSeparator)  throws Exception{
	super(dateStr,dateSeparator);

	if (this.dateStr == null) {
	    return; 
	}

	int separatorIdx1 = this.dateStr.indexOf(dateSeparator);

       // sep check 
	if  (separatorIdx1  == -1) {
	    throw new Exception("DateYYYYMMDD  input format error: "+dateStr);
	}

 	int separatorIdx2 = this.dateStr.indexOf(dateSeparator,separatorIdx1+1);
   // sep check 
	if  (separatorIdx2  == -1) {
	    throw new Exception("DateYYYYMMDD  input format error: "+dateStr);
	}

	String yearStr = this.dateStr.substring(0,separatorIdx1);
	String monthStr = this.dateStr.substring(separatorIdx1+1,separatorIdx2);
	String dayStr = this.dateStr.substring(separatorIdx2+1);

	setYYMMDD(yearStr,monthStr,dayStr);



    }

    public DateYYYYMMDD(String dateStr) throws Exception{
	this(dateStr,"/");

    }

}
