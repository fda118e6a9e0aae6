/*
 * Parses 12-hour times such as "1:30 PM" or "9:05a" into Time24's 24-hour fields, leaving seconds
 * at zero.
 */
package com.dralavik.util.sort;

class TimeAMPM extends Time24 {

  public TimeAMPM (String time) throws Exception {
    super (time);

    if(timeStr == null) {
      return;
    }

    int sz = timeStr.length();
    int indx = sz - 1;
    char ampm = timeStr.charAt(indx);
    // The trailing M is optional, so the a/p letter is found last or second to last; for "1:30 PM"
    // indx ends at 5 and the text before it trims to "1:30".
    if(ampm == 'M' || ampm == 'm') {
      indx--;
      ampm = timeStr.charAt(indx);
    }

    if(ampm != 'p' && ampm != 'a' &&
       ampm != 'P' && ampm != 'A') {
      throw new Exception("Time string is not in AM PM  format " +
                           "or A P format: " + time);
    }

    String timeNoAMPM  = timeStr.substring(0,indx).trim();

    // time is always in format HH:MM

    int setPoint = timeNoAMPM.indexOf(separator);

    if(setPoint == -1) {
      throw new Exception("Time string does not have : to separate " +
                           "hours and mins" + time);
    }

    String theHour      = timeNoAMPM.substring(0, setPoint);
    hours = processQty("hours", theHour);

    if(hours > 12 || hours < 0) {
      throw new Exception("TimeAMPM: invalid hour, valid hour values " +
                          "0 to 12, 12:?? pm stuff is in the afternoon, " +
                          "12:?? am stuff is in the wee morning hours.  " +
                          time);
    }

    // 12 maps to 0 before the pm offset, so 12:15 am becomes 0:15, 12:15 pm becomes 12:15 and 1:30
    // pm becomes 13:30.
    if(hours == 12) {
      hours = 0;
    }

    if(ampm == 'p' || ampm == 'P') {
      hours += 12;
    }


    int startPoint    = setPoint + 1;  // past the separator
    String stMins = timeNoAMPM.substring(startPoint);
    mins  = processQty("minutes", stMins);

    // Minutes are range-checked here because this class does not call validateTime.
    if(mins < 0 || mins > 59) {
      throw new Exception( "TimeAMPM seconds invalid: " + time);
    }
  }
}
