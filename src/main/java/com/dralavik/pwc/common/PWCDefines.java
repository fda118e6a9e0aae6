package com.dralavik.pwc.common;

/**
 * Settings of the PWC scheduler.
 */
public final class PWCDefines
{
    /** Set by the system property com.dralavik.pwc.debug. */
    public static boolean debug = Boolean.getBoolean("com.dralavik.pwc.debug");

    private PWCDefines()
    {
    }
}
