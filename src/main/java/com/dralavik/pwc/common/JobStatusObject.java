package com.dralavik.pwc.common;

import java.io.Serializable;

/**
 * An instance of a job run: its status (Processing, Failed, Reprocessing,
 * Reprocess, Done, No operation) and times; -1000 marks a time not set.
 */
public class JobStatusObject implements Serializable
{
    public long id;
    public long scheduleId;
    public String ddn;
    public String jobName;
    public String status;
    public String lastTaskName;
    public String inputValue;
    public long scheduleDateTime;
    public long startDateTime;
    public long endDateTime;
    public int lastTaskOrder;

    public JobStatusObject()
    {
    }

    public String toString()
    {
        return "id=" + id + " scheduleId=" + scheduleId + " ddn=" + ddn + " jobName=" + jobName
            + " status=" + status + " scheduleDateTime=" + scheduleDateTime + " startDateTime=" + startDateTime
            + " endDateTime=" + endDateTime + " lastTaskName=" + lastTaskName + " lastTaskOrder=" + lastTaskOrder
            + " inputValue=" + inputValue;
    }
}
