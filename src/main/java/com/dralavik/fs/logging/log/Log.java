package com.dralavik.fs.logging.log;

import java.io.Serializable;

/**
 * The Log class is an abstract representation of the various mechanisms
 * a client can use to write Log messages to.
 *
 * The log method actually does the work, it formats the Log record
 * and saves the Log record.
 **/
public abstract class Log
{

    /**
     * Default Constructor
     */
    protected Log(){}

    /**
     * Capture a log record for the underlying log mechanism.
     * @param record -the data to be recorded to the log.
     * @throws LogException -if it is either not formattable or
     * if log operation's failed.
     */
    public abstract void log( Serializable record ) throws LogException;
    
    /**
     * Formats logs; returns a String object.
     * Subclasses may override this to format their Logs.
     * @param record  -the data to be recorded to the log and to be formated
     * @return msg -String object, that is a formated log message ready for output.
     **/
    protected String format(Serializable record) 
    {
      // No line separator is added, and LogFile writes this text as is. A null record throws
      // NullPointerException.
      return record.toString();
    }
}
