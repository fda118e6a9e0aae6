/*
 * Parses hours, minutes and seconds text into all three Time24 fields.
 */
package com.dralavik.util.sort;

class TimeHHMMSS extends Time24 {

  public TimeHHMMSS (String time) throws Exception {
    super (time);

    if(timeStr == null) {
      return;
    }

    // time is always in format HH:MM:SS

    int setPoint1      = timeStr.indexOf(Time24.separator);
    int setPoint2      = timeStr.lastIndexOf(Time24.separator);

    // Equal first and last colon positions mean the text has only one colon.
    if(setPoint1 == -1 || setPoint1 == setPoint2) {
      throw new Exception("TimeHHMM format exception, 1 or 2 colons missing " +
                          "in '" + time + "'");
    }

    String theHour  = timeStr.substring(0, setPoint1);
    // With more than two colons the extra ones land in the minutes part, so "1:2:3:4" gives "2:3",
    // which processQty rejects.
    String theMins  = timeStr.substring(setPoint1 + 1, setPoint2);
    String theSecs  = timeStr.substring(setPoint2 + 1);
    setHHMMSS(theHour, theMins, theSecs);
  }
}
