/*
 * Parses a month-day-year date such as 02/04/01 at its first two separators; the default separator
 * is a slash.
 */
package com.dralavik.util.sort;

class  DateMMDDYY extends DateStr {
  

    public DateMMDDYY(String dateStr)  throws Exception{
	this(dateStr,"/");
    }

    public DateMMDDYY(String dateStr, String dateSeparator)  throws Exception{
	super(dateStr,dateSeparator);
	// Null or blank input leaves the default field values in place.
	if (this.dateStr == null) {
	    return; 
	}

	int separatorIdx1 = this.dateStr.indexOf(dateSeparator);

	// sep check 
	if  (separatorIdx1  == -1) {
	    throw  new Exception("DateMMDDYY (example 02/04/01 ) input date string format error: "+dateStr);
	}
  	int separatorIdx2 = this.dateStr.indexOf(dateSeparator,separatorIdx1+1);
   // sep check 
	if  (separatorIdx2  == -1) {
	    throw  new Exception("DateMMDDYY (example 02/04/01) input date string format error: "+dateStr);
	}

	String monthStr = this.dateStr.substring(0,separatorIdx1);
	String dayStr = this.dateStr.substring(separatorIdx1+1,separatorIdx2);
	// The year is parsed as written with no century added, so 01 becomes year 1 and orders before
	// any four-digit year in compareTo.
	String yearStr =  this.dateStr.substring(separatorIdx2+1);


	setYYMMDD(yearStr,monthStr,dayStr);



    }

   }
