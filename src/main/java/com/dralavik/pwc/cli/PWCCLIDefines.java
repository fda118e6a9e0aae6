/*
 * Exit codes returned by the command-line scheduler, and the indentation strings used to nest job
 * and schedule lines in its listings.
 */
package com.dralavik.pwc.cli;

import java.io.Serializable;

public final class PWCCLIDefines implements Serializable
{
    public static final int DONE    = 0;
    public static final int NOOP    = 1;
    public static final int FAILED	= 2;
    public static final int IGNORE	= 3;
    public static final int NODEF   = -1;
    public static final String SPACE = "         ";
    public static final String SPACES2 = "                  ";
} // PWCCLIDefines
