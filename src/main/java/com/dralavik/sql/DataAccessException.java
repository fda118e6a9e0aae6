package com.dralavik.sql;

import com.dralavik.util.StringUtility;

/**
 * This class is used for exceptions that will occur during the processing of
 * any method.
 */
public class DataAccessException extends Exception {


  /**
   * Both fields stay empty unless a non-null cause is given. getError treats an empty class name
   * as "no cause".
   */
  public String m_error_class="";
  public String m_error_mssg="";

  public DataAccessException() { super(); }

  public DataAccessException(Object object, String msg) {
    // object must not be null, because getClass on it throws NullPointerException. Example text:
    // "Exception occurred in com.x.Foo: msg".
    super (new StringBuffer()
           .append("Exception occurred in ")
           .append(object.getClass().getName())
           .append(": ")
           .append(msg)
           .toString());

  }

  public DataAccessException(Object object, String msg, Throwable t) {
    super (new StringBuffer()
           .append("Exception occurred in ")
           .append(object.getClass().getName())
           .append(": ")
           .append(msg)
           .toString());
    if (t != null) {
      m_error_class = t.getClass().getName();
      // The cause is kept only as a class name and stack trace text. It is not passed to super, so
      // getCause returns null.
      m_error_mssg  = StringUtility.getStackTrace(null, t);
    }
  }

  /**
   * With no cause, the stored trace is empty and the result ends with the newline.
   */
  public String toString() { 
    return new StringBuffer()
           .append(getMessage()) 
           .append("\n")
           .append(m_error_mssg)
           .toString();
  } 

  /**
   * Recreates the original error from its class name, using the stored
   * stack trace as message. Returns null if that is not possible.
   */
  public Throwable getError() {
    try {
      // This works only for a class with a public String constructor. Any failure returns null,
      // whether the class is not found, has no such constructor or is not a Throwable.
      if(m_error_class.length() != 0) {
        return (Throwable)
               Class.forName(m_error_class)
               .getConstructor(String.class)
               .newInstance(new Object[] { new String(m_error_mssg) });
      }
    } catch (Exception e) {
      return null;
    }
    return null;
  }

}
