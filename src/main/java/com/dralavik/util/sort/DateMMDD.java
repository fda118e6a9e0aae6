/*
 * Parses a month-day date such as 12/25 at its first separator; the year is never set, so it stays
 * 0.
 */
package com.dralavik.util.sort;

class DateMMDD extends DateStr {

    public DateMMDD(String dateStr, String dateSeparator)  throws Exception{
	super(dateStr,dateSeparator);
	if (this.dateStr == null) {
	    return; 
	}

	int separatorIdx = this.dateStr.indexOf(dateSeparator);

       // sep check 
	if  (separatorIdx == -1) {
	    throw new Exception("DateMMDD input format error: "+dateStr);
	}

	String monthStr = this.dateStr.substring(0,separatorIdx);
	// Any further separator lands in the day part, which then fails to parse.
	String dayStr = this.dateStr.substring(separatorIdx+1);


	setYYMMDD(null,monthStr,dayStr);



    }

    public DateMMDD(String dateStr) throws Exception{
	this(dateStr,"/");

    }

   }
