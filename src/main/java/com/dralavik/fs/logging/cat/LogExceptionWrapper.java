/*
 * Wraps a throwable so that its string form is the full printed stack trace, or null when no
 * throwable was given.
 */
package com.dralavik.fs.logging.cat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class LogExceptionWrapper
{
	private Throwable t;

	public LogExceptionWrapper(Throwable t)
	{
		this.t = t;
	}

	public String toString()
	{
		if (t == null)
		{
			return null;
		}
		else
		{
			return getStackTrace(t);
		}
	}

	public static String getStackTrace(Throwable e)
	{
		if (e == null)
		{
			return null;
		}
		else
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			PrintStream p = new PrintStream(b);
			e.printStackTrace(p);
			// Closing flushes the print stream, so the buffer holds the whole trace before it is
			// read.
			p.close();
			return b.toString();
		}
	}
}
