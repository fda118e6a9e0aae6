package com.dralavik.pwc.common;

import java.io.Serializable;

/**
 * A job of the PWC scheduler, by DDN and name.
 */
public class JobObject implements Serializable
{
    public String ddn;
    public String name;
}
