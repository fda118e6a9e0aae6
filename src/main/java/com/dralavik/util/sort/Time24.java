/*
 * Holds a time of day as hours, minutes and seconds parsed from text, for subclasses that each
 * split a different textual format. A subclass calls this constructor, returns early if timeStr
 * came back null, splits the string and passes the parts to setHHMMSS, which parses each with
 * processQty and then range-checks them with validateTime. compareTo orders instances field by
 * field for the sort comparator.
 */
package com.dralavik.util.sort;

/**
 *
 * Base class for times held as hours, minutes and seconds.
 */

public abstract class Time24 {

  public static boolean DEBUG = Constants.DEBUG;

  public static final String separator = ":";

  //  String representing the time
  public String timeStr = null;

  //  Hours in 24 hour format 1pm will be hours = 13;
  public int hours = 0;

  //  Mins :00 - :59 up to an hour   this is a raw val
  public int mins = 0;

  //  Secs :00 - :59 up to a minute
  public int secs = 0;

  /**
   * A null or blank argument leaves timeStr null and all fields zero, which subclasses test to
   * skip parsing.
   */
  public Time24(String time) throws Exception {

    if(time == null) {
      return;
    }

    timeStr = time.trim();

    if(timeStr.length() == 0) {
      timeStr = null;
      return;
    }
  }

  /**
   * A null part is skipped, so its field keeps its current value, zero in a new object.
   */
  public final void setHHMMSS(String hourStr,
                              String minStr,
                              String secStr) throws Exception {
    if(hourStr != null) {
      hours = processQty("hours", hourStr);
    }

    if(minStr != null) {
      mins = processQty("minutes", minStr);
    }

    if(secStr != null) {
      secs = processQty("seconds", secStr);
    }
    validateTime();
  }

    public final void validateTime() throws Exception {
      if(hours < 0 || hours > 24) {
        throw new Exception("Hours out of range: " + timeStr);
      }

      if(mins < 0 || mins > 59) {
        throw new Exception("Minutes out of range: " + timeStr);
      }

      if(secs < 0 || secs > 59) {
        throw new Exception("Seconds out of range: " + timeStr);
      }

      // 24 is accepted only as exactly 24:00:00, so 24:01 fails.
      if(hours == 24) {
        if(mins > 0 || secs > 0) {
          throw new Exception("Invalid time, exceeds 24 hours: " +
                               timeStr);
        }
      }
    }

   /**
    * Returns the difference of the first unequal field, so 13:05 against 9:59 gives 4 and 9:05
    * against 9:59 gives -54.
    */
   public final int compareTo(Time24 t) {
     if(getHours() != t.getHours()) {
       return (getHours() - t.getHours());
     } else if(getMins() != t.getMins()) {
       return (getMins() - t.getMins());
     } else {
       return (getSecs() - t.getSecs());
     }
   }

   public final int getHours() {
     return hours;
   }

   public final int getMins() {
     return mins;
   }

   public final int getSecs() {
     return secs;
   }

   public final String getTimeStr() {
      return timeStr;
   }

   public final int processQty(String theMeasure, String n) throws Exception {
    boolean isXcptn = false;

    if(n == null) {
      isXcptn = true;
    }

    int sz = n.length();
    // Parts must be one or two characters before parsing, so "007" is rejected while "7" and "07"
    // both give 7.
    if(sz > 2 || sz == 0) {
      isXcptn = true;
    }

    if(isXcptn) {
      throw new Exception("Time string no integer for " +
                          theMeasure + " in  " + timeStr);
    }

    return (Integer.parseInt(n));
  }

  public final String toString() {
    StringBuffer b = new StringBuffer();
    b.append("<< timeStr: '").append(timeStr).append("'  ");
    b.append("hours = ").append(hours).append(" ");
    b.append("mins = ").append(mins).append(" ");
    b.append("seconds = ").append(secs).append(" ");
    b.append(">>");
    return b.toString();
  }
}
