package com.dralavik.sql;

public class DatabaseException extends Exception {

  /**
   * The text is kept only in this field. getMessage returns null because super gets no message.
   */
  public String message;

  /**
   * Constructs the exception.
   */
  public DatabaseException() {
    message = "";
  }

  /**
   * Constructs the exception.
   * @param message The error message.
   */
  public DatabaseException(String message) {
    this.message = message;
  }

  /**
   * Converts this to a string.
   *
   * @return This exception as a string.
   */
  public String toString() {
    // The prefix is fixed text, not the runtime class name.
    return new StringBuffer()
      .append("com.dralavik.enrollment.DatabaseException: ")
      .append(message)
      .toString();
  }
}
