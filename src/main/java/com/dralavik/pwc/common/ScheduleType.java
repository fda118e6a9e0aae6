package com.dralavik.pwc.common;

import java.io.Serializable;

/**
 * How a schedule repeats: flags NONCYCLICAL, DAILY, WEEKLY, EVERYOTHERDAY,
 * EVERYTHIRDDAY, EVERYFOURTHDAY, EVERYOTHERWEEK, EVERYTHIRDWEEK,
 * EVERYFOURTHWEEK, MONTHLY, YEARLY, EVERYOTHERMONTH, EVERY3MONTHS,
 * EVERY4MONTHS or EVERY6MONTHS, with the number of periods skipped.
 */
public class ScheduleType implements Serializable
{
    public String flags;
    public int skipInterval;
}
