package com.dralavik.pwc.common;

import java.io.Serializable;

/**
 * A schedule of a job: from its start to its end (-1000: none), within a
 * processing window, repeated by its type on a day.
 */
public class ScheduleObject implements Serializable
{
    public long startDateTime;
    public long endDateTime;
    public int processWindowMinutes;
    public int repeatInterval;
    public int repeatDay;
    public ScheduleType scheduleType;
}
