/*
 * Stand-in for the PWC scheduler server's job processor (the server is not rebuilt here): it takes a pending
 * job instance through Processing to Done, or to Failed when its job is disabled (pwc_job.enabled), recording
 * its start and end times in pwc_job_instance.
 */
package com.dralavik.pwc.scheduler;

import com.dralavik.fs.sql.DataSourceFactory;
import com.dralavik.pwc.common.JobStatusObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class JobProcessor extends Thread
{
    private final JobStatusObject instance;

    public JobProcessor(JobStatusObject instance, boolean fromCommandLine)
    {
        this.instance = instance;
    }

    public void run()
    {
        try
        {
            Connection con = DataSourceFactory.newDataSource().getConnection();
            try
            {
                PreparedStatement ps = con.prepareStatement(
                    "update pwc_job_instance set status = 'Processing', start_date_time = ? where id = ?");
                ps.setLong(1, System.currentTimeMillis());
                ps.setLong(2, instance.id);
                ps.executeUpdate();
                ps.close();

                ps = con.prepareStatement("select enabled from pwc_job where ddn = ? and name = ?");
                ps.setString(1, instance.ddn);
                ps.setString(2, instance.jobName);
                ResultSet rs = ps.executeQuery();
                boolean enabled = rs.next() && rs.getBoolean(1);
                ps.close();

                ps = con.prepareStatement("update pwc_job_instance set status = ?, end_date_time = ?,"
                    + " last_task_name = ?, last_task_order = 1 where id = ?");
                ps.setString(1, enabled ? "Done" : "Failed");
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, instance.jobName);
                ps.setLong(4, instance.id);
                ps.executeUpdate();
                ps.close();
            }
            finally
            {
                con.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
