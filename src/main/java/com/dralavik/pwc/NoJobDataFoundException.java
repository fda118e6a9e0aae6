package com.dralavik.pwc;

/**
 * No job, schedule or job instance matches.
 */
public class NoJobDataFoundException extends Exception
{
    public NoJobDataFoundException(String message)
    {
        super(message);
    }
}
