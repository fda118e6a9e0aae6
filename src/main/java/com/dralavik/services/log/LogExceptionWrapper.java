package com.dralavik.services.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Wraps a throwable so that its toString returns the stack trace.
 * Only the stack trace is captured.
 */
public class LogExceptionWrapper {

  /**
   * The throwable itself.
   */
  private Throwable throwable;

  /**
   * Constructs a wrapper for an exception.
   */
  public LogExceptionWrapper(Throwable t) {
    throwable = t;
  }

  /**
   * Convenient method that "gets" a stacktrace.
   */
  public String toString() {
    if (throwable == null) {
      // A null throwable gives a null string, not the text "null".
      return null;
    }
    return getStackTrace(throwable);
  }

  /**
   * Captures a stack trace dump just like:
   * <p>
   * <code>Throwable.printStackTrace()</code>
   * <p>
   * but returns it as a string.
   *
   * @return a String containing stack trace appropriate for logging.
   */
  public static String getStackTrace(Throwable t) {
    if (t == null) {
      return null;
    }

    ByteArrayOutputStream inMemoryStream = new ByteArrayOutputStream();
    PrintStream p = new PrintStream(inMemoryStream);
    t.printStackTrace(p);
    // Closing flushes the print stream before the bytes are read. Both the writing and toString
    // use the platform default charset, so the text round-trips.
    p.close();
    String returnString = inMemoryStream.toString();
    return returnString;
  }
}
