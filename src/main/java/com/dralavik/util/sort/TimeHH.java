/*
 * Parses a time given only as an hour of one or two digits.
 */
package com.dralavik.util.sort;

class TimeHH extends Time24 {

  public TimeHH (String time) throws Exception {
    super (time);

    if(timeStr == null) {
      return;
    }

    setHHMMSS(timeStr, null, null);
  }
}
