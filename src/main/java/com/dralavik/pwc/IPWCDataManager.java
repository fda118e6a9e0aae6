package com.dralavik.pwc;

import com.dralavik.pwc.common.JobObject;
import com.dralavik.pwc.common.JobStatusObject;
import com.dralavik.pwc.common.ScheduleObject;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the PWC data manager: the jobs, schedules and job
 * instances of the PWC scheduler.
 */
public interface IPWCDataManager extends EJBObject
{
    /** The job of that name for the DDN. */
    public JobObject getJobObject(String jobName, String ddn)
        throws NoJobDataFoundException, RemoteException;

    /** The jobs of the DDN, or of every DDN when ddn is null. */
    public JobObject[] getJobObjects(String ddn)
        throws NoJobDataFoundException, RemoteException;

    /** The schedules of the job. */
    public ScheduleObject[] getAllScheduleObjects(String jobName, String ddn)
        throws NoJobDataFoundException, RemoteException;

    /** The newest instance of the job whose status is not the one given. */
    public JobStatusObject getLastRunJobInstanceObject(String jobName, String ddn, String status)
        throws NoJobDataFoundException, RemoteException;

    /** Stores a new instance of a job. */
    public void createJobInstanceObject(JobStatusObject jobInstance)
        throws RemoteException;

    /** The oldest instance of the job that waits to be processed. */
    public JobStatusObject getPendingJobInstanceObject(String jobName, String ddn)
        throws NoJobDataFoundException, RemoteException;
}
