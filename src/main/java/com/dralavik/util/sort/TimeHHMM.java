/*
 * Parses hours-and-minutes text split at a colon, leaving seconds at zero.
 */
package com.dralavik.util.sort;

class TimeHHMM extends Time24 {

  public TimeHHMM (String time) throws Exception {
    super (time);

    if(timeStr == null) {
      return;
    }

    // time is always in format HH:MM

    int setPoint      = timeStr.indexOf(Time24.separator);

    if(setPoint == -1) {
      throw new Exception("TimeHHMM format exception, no colon," +
                          "'" + time + "'");
    }

    // Splitting at the first colon means "9:05:10" leaves "05:10" as minutes, which processQty
    // rejects for length.
    String theHour  = timeStr.substring(0, setPoint);
    String theMins  = timeStr.substring(setPoint + 1);
    setHHMMSS(theHour, theMins, null);
  }
}
