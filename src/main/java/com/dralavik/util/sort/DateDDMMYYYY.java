/*
 * Parses a day-first date such as 25/12/2020 by splitting on the first two separators and handing
 * day, month and year to setYYMMDD, which parses and range-checks them.
 */
package com.dralavik.util.sort;

class DateDDMMYYYY extends DateStr {

    public DateDDMMYYYY(String dateStr, String dateSeparator)  throws Exception{
	super(dateStr,dateSeparator);
	if (this.dateStr == null) {
	    return; 
	}

	int separatorIdx1 = this.dateStr.indexOf(dateSeparator);

       // sep check 
	if  (separatorIdx1  == -1) {
	    throw new Exception("DateDDMMYYYY input  format error: "+dateStr);
	}

 	int separatorIdx2 = this.dateStr.indexOf(dateSeparator,separatorIdx1+1);
   // sep check 
	if  (separatorIdx2  == -1) {
	    throw new Exception("DateDDMMYYYY  input  format error: "+dateStr);
	}

	String dayStr = this.dateStr.substring(0,separatorIdx1);
	String monthStr = this.dateStr.substring(separatorIdx1+1,separatorIdx2);
	// The year takes the whole tail, so a third separator leaves it unparseable and setYYMMDD
	// throws.
	String yearStr =  this.dateStr.substring(separatorIdx2+1);

	setYYMMDD(yearStr,monthStr,dayStr);



    }

    public DateDDMMYYYY(String dateStr) throws Exception{
	this(dateStr,"/");

    }

   }
