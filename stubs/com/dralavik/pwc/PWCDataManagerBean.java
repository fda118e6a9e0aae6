/*
 * Stand-in for the PWC data manager session bean (the PWC scheduler server is not rebuilt here): jobs,
 * schedules and job instances read from and written to the tables pwc_job, pwc_schedule and pwc_job_instance
 * of the database the naming serves as java:comp/env/jdbc/DataSource.
 */
package com.dralavik.pwc;

import com.dralavik.fs.sql.DataSourceFactory;
import com.dralavik.pwc.common.JobObject;
import com.dralavik.pwc.common.JobStatusObject;
import com.dralavik.pwc.common.ScheduleObject;
import com.dralavik.pwc.common.ScheduleType;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public class PWCDataManagerBean implements IPWCDataManager
{
    private final EJBHome home;
    private boolean removed = false;

    PWCDataManagerBean(EJBHome home)
    {
        this.home = home;
    }

    static Connection connect() throws RemoteException
    {
        try
        {
            return DataSourceFactory.newDataSource().getConnection();
        }
        catch (Exception e)
        {
            throw new RemoteException("no database", e);
        }
    }

    private static long millis(Timestamp t)
    {
        return t == null ? -1000 : t.getTime();
    }

    private ArrayList query(String sql, Object[] args, int kind) throws RemoteException
    {
        if (removed)
            throw new RemoteException("removed");
        ArrayList rows = new ArrayList();
        Connection con = connect();
        try
        {
            PreparedStatement ps = con.prepareStatement(sql);
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                if (kind == 0)
                {
                    JobObject job = new JobObject();
                    job.ddn = rs.getString("ddn");
                    job.name = rs.getString("name");
                    rows.add(job);
                }
                else if (kind == 1)
                {
                    ScheduleObject s = new ScheduleObject();
                    s.startDateTime = millis(rs.getTimestamp("start_date_time"));
                    s.endDateTime = millis(rs.getTimestamp("end_date_time"));
                    s.processWindowMinutes = rs.getInt("process_window_minutes");
                    s.repeatInterval = rs.getInt("repeat_interval");
                    s.repeatDay = rs.getInt("repeat_day");
                    s.scheduleType = new ScheduleType();
                    s.scheduleType.flags = rs.getString("schedule_type");
                    s.scheduleType.skipInterval = rs.getInt("skip_interval");
                    rows.add(s);
                }
                else
                {
                    JobStatusObject js = new JobStatusObject();
                    js.id = rs.getLong("id");
                    js.scheduleId = rs.getLong("schedule_id");
                    js.ddn = rs.getString("ddn");
                    js.jobName = rs.getString("job_name");
                    js.status = rs.getString("status");
                    js.scheduleDateTime = rs.getLong("schedule_date_time");
                    js.startDateTime = rs.getLong("start_date_time");
                    js.endDateTime = rs.getLong("end_date_time");
                    js.lastTaskName = rs.getString("last_task_name");
                    js.lastTaskOrder = rs.getInt("last_task_order");
                    js.inputValue = rs.getString("input_value");
                    rows.add(js);
                }
            }
            ps.close();
            return rows;
        }
        catch (SQLException e)
        {
            throw new RemoteException(sql, e);
        }
        finally
        {
            try { con.close(); } catch (SQLException ignored) { }
        }
    }

    private static Object first(ArrayList rows, String what) throws NoJobDataFoundException
    {
        if (rows.isEmpty())
            throw new NoJobDataFoundException(what);
        return rows.get(0);
    }

    public JobObject getJobObject(String jobName, String ddn) throws NoJobDataFoundException, RemoteException
    {
        return (JobObject) first(query("select ddn, name from pwc_job where name = ? and ddn = ?",
                                       new Object[] {jobName, ddn}, 0), jobName + " " + ddn);
    }

    public JobObject[] getJobObjects(String ddn) throws NoJobDataFoundException, RemoteException
    {
        ArrayList rows = ddn == null
            ? query("select ddn, name from pwc_job order by ddn, name", new Object[0], 0)
            : query("select ddn, name from pwc_job where ddn = ? order by name", new Object[] {ddn}, 0);
        first(rows, "jobs of " + ddn);
        return (JobObject[]) rows.toArray(new JobObject[rows.size()]);
    }

    public ScheduleObject[] getAllScheduleObjects(String jobName, String ddn)
        throws NoJobDataFoundException, RemoteException
    {
        ArrayList rows = query("select * from pwc_schedule where job_name = ? and ddn = ? order by id",
                               new Object[] {jobName, ddn}, 1);
        first(rows, "schedules of " + jobName + " " + ddn);
        return (ScheduleObject[]) rows.toArray(new ScheduleObject[rows.size()]);
    }

    public JobStatusObject getLastRunJobInstanceObject(String jobName, String ddn, String status)
        throws NoJobDataFoundException, RemoteException
    {
        return (JobStatusObject) first(query("select * from pwc_job_instance where job_name = ? and ddn = ?"
            + " and status <> ? order by id desc", new Object[] {jobName, ddn, status}, 2), jobName + " " + ddn);
    }

    public JobStatusObject getPendingJobInstanceObject(String jobName, String ddn)
        throws NoJobDataFoundException, RemoteException
    {
        return (JobStatusObject) first(query("select * from pwc_job_instance where job_name = ? and ddn = ?"
            + " and status in ('Processing', 'Reprocess') and start_date_time < 0 order by id",
            new Object[] {jobName, ddn}, 2), jobName + " " + ddn);
    }

    /**
     * Unlike query, this does not test the removed flag, so it still inserts after remove(). For a
     * removed session object, an EJB container fails the call with java.rmi.NoSuchObjectException.
     */
    public void createJobInstanceObject(JobStatusObject js) throws RemoteException
    {
        Connection con = connect();
        try
        {
            PreparedStatement ps = con.prepareStatement("insert into pwc_job_instance (schedule_id, ddn, job_name,"
                + " status, schedule_date_time, start_date_time, end_date_time, last_task_name, last_task_order,"
                + " input_value) values (?,?,?,?,?,?,?,?,?,?)");
            Object[] v = {Long.valueOf(js.scheduleId), js.ddn, js.jobName, js.status, Long.valueOf(js.scheduleDateTime),
                          Long.valueOf(js.startDateTime), Long.valueOf(js.endDateTime), js.lastTaskName,
                          Integer.valueOf(js.lastTaskOrder), js.inputValue};
            for (int i = 0; i < v.length; i++)
                ps.setObject(i + 1, v[i]);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e)
        {
            throw new RemoteException("createJobInstanceObject", e);
        }
        finally
        {
            try { con.close(); } catch (SQLException ignored) { }
        }
    }

    public EJBHome getEJBHome()
    {
        return home;
    }

    public Object getPrimaryKey() throws RemoteException
    {
        throw new RemoteException("a session bean has no primary key");
    }

    public void remove() throws RemoveException
    {
        if (removed)
            throw new RemoveException("already removed");
        removed = true;
    }

    /**
     * The handle just returns this same in-memory object. An EJB container's Handle is a
     * serializable reference that can be stored and later used to obtain the EJB object again.
     */
    public Handle getHandle()
    {
        final EJBObject bean = this;
        return new Handle()
        {
            public EJBObject getEJBObject() { return bean; }
        };
    }

    public boolean isIdentical(EJBObject other)
    {
        return other == this;
    }
}
