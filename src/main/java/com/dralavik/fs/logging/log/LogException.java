package com.dralavik.fs.logging.log;

/**
 * The LogException is thrown when a Log operation fails.
 */
public class LogException extends Throwable
{
    // Message text returned by toString
    private String message;

    /**
     * Creates a LogException with an empty message.
     */
    public LogException()
    {
        this("");
    }

    /**
     * Extends Throwable rather than Exception, so catch (Exception) blocks do not catch it.
     */
    public LogException(String msg)
    {
        message = msg;
    }
    
    /**
     * @return String representation of the Log message.
     */
    public String toString()
    {
        // Returns only the message; with the empty constructor this is "".
        return message;
    }
}
