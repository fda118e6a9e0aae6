/*
 * Parses minutes-and-seconds text with hours left at zero, so "75:10" fails the 0 to 59 minute
 * check.
 */
package com.dralavik.util.sort;

class TimeMMSS extends Time24 {

  public TimeMMSS (String time) throws Exception {
    super (time);

    if(timeStr == null) {
      return;
    }

    // time is always mins:secs

    int setPoint      = timeStr.indexOf(Time24.separator);

    if(setPoint == -1) {
      throw new Exception("TimeMMSS format exception, no colon," +
                          "'" + time + "'");
    }

    String theMins  = timeStr.substring(0, setPoint);
    String theSecs  = timeStr.substring(setPoint + 1);
    setHHMMSS(null, theMins, theSecs);
  }
}
