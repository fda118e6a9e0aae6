/*
 * Command-line front end to the job scheduler. main reads the first recognised option: -start with
 * a domain name and a job name, -list, or -schedules. It then runs the matching operation and
 * exits with statusCode. listJobs, listSchedules and processJob each obtain an IPWCDataManager
 * from the factory and remove it as an EJB in their finally blocks. processJob checks the job,
 * creates a new pending instance when the last run allows it, and runs each pending instance
 * synchronously on a JobProcessor thread. It maps the last run status that isJobRunnable records
 * into the exit code.
 */
package com.dralavik.pwc.cli;

import com.dralavik.pwc.IPWCDataManager;
import com.dralavik.pwc.IPWCDataManagerFactory;
import com.dralavik.pwc.NoJobDataFoundException;
import com.dralavik.pwc.common.JobObject;
import com.dralavik.pwc.common.JobStatusObject;
import com.dralavik.pwc.common.PWCDefines;
import com.dralavik.pwc.common.ScheduleObject;
import com.dralavik.pwc.scheduler.JobProcessor;
import com.dralavik.services.log.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import javax.ejb.EJBObject;

public
class CLIScheduler
{
    public CLIScheduler() {
    }

    /**
     * A missing job is reported as false, not as an error; any other failure is logged under
     * message 3 and rethrown.
     */
    private boolean isJobNameValid(String ddn, String jobName) throws NoJobDataFoundException, Exception {
        boolean isValid = false;
        JobObject job = null;
        try {
                job = (IPWCDataManagerFactory.create()).getJobObject(jobName, ddn);
                if(job != null) isValid = true;
        }catch (NoJobDataFoundException jobNotFoundException) {
            isValid = false;
            
        }catch (Exception e) {
            String exceptionStr = Log.logException(CATALOG_ID, 3, e);
            if(PWCDefines.debug) e.printStackTrace();
            throw e;
        }
        return isValid;
    }
    /**
     * Prints each distinct ddn once, followed by its job names indented with SPACE.
     */
    private void listJobs() throws Exception, NoJobDataFoundException
    {
    	
      IPWCDataManager home = null;
      Vector v = new Vector(10,1);
      String jobFilter = null;
      JobObject [] jobNames = null;
    
      try 
        {    
         home = IPWCDataManagerFactory.create();
         // A null filter fetches the job objects across all ddns; the result can contain one entry
         // per job, so several entries can share a ddn.
         JobObject [] jobDDNs = home.getJobObjects(jobFilter);
         
         for( int i = 0; i < jobDDNs.length ; i++ ) 
         {
          // The vector remembers the ddns already printed, so each ddn heading and its job list
          // appear only once.
          if ( !(v.contains(jobDDNs[i].ddn)) ) 
          {
           v.addElement(jobDDNs[i].ddn);
           System.out.println(jobDDNs[i].ddn);
           jobNames = null;
           // A ddn without jobs prints a notice, and the loop moves on to the next ddn instead of
           // aborting.
           try 
            {
     	   		 jobNames = home.getJobObjects(jobDDNs[i].ddn);
     		}
            catch (NoJobDataFoundException e)
    		 { 
    	 	 	System.out.println(" No Jobs defined ");
    		 }
	
            if ( jobNames != null )
             {
              for( int k = 0; k < jobNames.length; k++ ) {
     			System.out.println(PWCCLIDefines.SPACE + jobNames[k].name );
               }
             }
    	  }
		 }	
        }catch(NoJobDataFoundException e) 
        {
         System.out.println(" No jobs defined ");
        }catch (Exception e) 
  	       {
 		     // Failures other than "no data" are logged under message 6, printed, and rethrown to
 		     // main.
 		     String strErr = Log.logException(CATALOG_ID, 6, e);
 		     System.out.println(strErr);
 		     if(PWCDefines.debug) e.printStackTrace();
 	     	 throw e;
       }finally 
 	      {
 	     	 // The data manager is released even on failure; errors from the removal are ignored.
 	     	 if (home != null ) 
 	     	 {
             	try {	
					((EJBObject)home).remove();
            	}catch(Exception e ) {}
			 }
 	      }
    }
    /**
     * Same traversal as listJobs, but under each job it prints the details of that job's schedules
     * or a "No Schedules" line.
     */
    private void listSchedules() throws Exception, NoJobDataFoundException
    {
    	
      IPWCDataManager home = null;
      Vector v = new Vector(10,1);
      String jobFilter = null;
      ScheduleObject [] scheduleObj = null;
      JobObject [] jobNames = null;
    
      try 
        {    
         home = IPWCDataManagerFactory.create();
         JobObject [] jobDDNs = home.getJobObjects(jobFilter);
         
         for( int i = 0; i < jobDDNs.length ; i++ ) 
         {
          if ( !(v.contains(jobDDNs[i].ddn)) ) 
          {
           v.addElement(jobDDNs[i].ddn);
           System.out.println(jobDDNs[i].ddn);
           jobNames = null;
           try 
            {
     	   		 jobNames = home.getJobObjects(jobDDNs[i].ddn);
     		}
            catch (NoJobDataFoundException e)
    		 { 
    	 	 	System.out.println(" No Jobs defined ");
    		 }
	
            if ( jobNames != null )
             {
              for( int k = 0; k < jobNames.length; k++ ) {
     			System.out.println(PWCCLIDefines.SPACE + jobNames[k].name );
     			scheduleObj = null;
     			try 
			 	{
				 scheduleObj = home.getAllScheduleObjects(jobNames[k].name, jobDDNs[i].ddn);
				}catch (NoJobDataFoundException e) 
				 {
				  System.out.println(PWCCLIDefines.SPACES2 + "No Schedules defined for this jobName");
				 }
				 
			    // Details are shown only when the first schedule has a positive start time,
			    // because CLIScheduleDisplay formats its start and end from element 0.
			    if ( (scheduleObj != null) && (scheduleObj[0].startDateTime > 0) )
                 {
					 CLIScheduleDisplay scheduleOption = new CLIScheduleDisplay(scheduleObj);
			 	     System.out.println(PWCCLIDefines.SPACES2 + "StartDate : " + scheduleOption.getStartDate() );
			 	     System.out.println(PWCCLIDefines.SPACES2 + "StartTime : " + scheduleOption.getStartTime() );
					 System.out.println(PWCCLIDefines.SPACES2 + scheduleOption.getTryOption() );
			 	     System.out.println(PWCCLIDefines.SPACES2 + "EndTime   : " + scheduleOption.getEndTime() );
			 	     System.out.println(PWCCLIDefines.SPACES2 + "Repeat    : " + scheduleOption.getRepeatOption() );
			 	     System.out.println(PWCCLIDefines.SPACES2 + "EndDate   : " + scheduleOption.getEndDate() );	 	
				 }
				 else
				 {
				  System.out.println(PWCCLIDefines.SPACES2 + "No Schedules defined for this jobName");
				 }
                 
              }
    	    }    
    	  }
		 }	
        }catch(NoJobDataFoundException e) 
        {
         System.out.println(" No jobs defined ");
        }catch (Exception e) 
  	       {
 		     // Logged under message 10, printed, and rethrown.
 		     String strErr = Log.logException(CATALOG_ID, 10, e);
 		     System.out.println(strErr);
 		     if(PWCDefines.debug) e.printStackTrace();
 	     	 throw e;
       }finally 
 	      {
 	     	 if (home != null ) 
 	     	 {
             	try {	
					((EJBObject)home).remove();
            	}catch(Exception e ) {}
			 }
 	      }
    }
    /**
     * Returns true when no previous run exists. Returns false when the last run is in Failed,
     * Reprocessing, Processing or Reprocess state, or when anything throws. As a side effect it
     * stores that run's status in lastRunStatus for the exit code.
     */
    private boolean isJobRunnable(String jobName, String ddn) throws Exception {
        boolean isRunnable = true;
        JobStatusObject jobInstance = null;
        try {
            IPWCDataManager home = IPWCDataManagerFactory.create();
            try {
                jobInstance = home.getLastRunJobInstanceObject(jobName, ddn, "No operation");
            } catch (NoJobDataFoundException e) {
                isRunnable = true;
            }
            if(PWCDefines.debug && jobInstance != null)
                System.out.println("Prev Job Instance:\n----\n\t"+jobInstance);
		    if( jobInstance != null)
		    	lastRunStatus = jobInstance.status;
            if(jobInstance != null ) {
                if(jobInstance.status.equals("Failed")
                     || jobInstance.status.equals("Reprocessing")
                     || jobInstance.status.equals("Processing")
                     || jobInstance.status.equals("Reprocess") )
                         isRunnable = false;
            }
		}catch ( Exception excp )
		{
			isRunnable = false;		
			System.out.println(" exception caught at isJobRunnable Method ");
		}
        return  isRunnable;
    }
    /**
     * Runs one job by ddn and name, setting statusCode to NODEF for an unknown job, to IGNORE when
     * nothing could be started, and otherwise from the last run status.
     */
    private void processJob(String ddn, String jobName) throws Exception {
        IPWCDataManager home = null;
        JobObject job = null;
        JobStatusObject jobInstance = null;
        try {
            home = IPWCDataManagerFactory.create();
            if(isJobNameValid(ddn, jobName) ) {
                //Check whether any instance of job already exists and is runnable
				//	If runnable then create a new job instance for this event and 
				//	process the job.
				//	If previous instance exists and is in failed, reprocess state
				//	then just process the pending instance.
                try {
                    // Exceptions inside this block are swallowed, so jobInstance stays null and
                    // the IGNORE branch below reports it.
                    if (isJobRunnable(jobName, ddn)) {
                        //Retrieve the job object and create a new pending instance for it
                        job = home.getJobObject(jobName, ddn);
                        // The new instance starts in "Processing" state with id 0 and schedule id
                        // -1, scheduled at the current time, with no task run yet (empty task
                        // name, order -1).
                        JobStatusObject js = new JobStatusObject();
                        js.id = 0;
                        js.scheduleId = -1;
                        js.ddn = job.ddn;
                        js.jobName = job.name;
                        js.scheduleDateTime = new Date().getTime();
                        js.status = "Processing";
                        js.startDateTime = -1000;
                        js.endDateTime = -1000;
                        js.lastTaskName = "";
                        js.lastTaskOrder = -1;
                        js.inputValue = "";
                        home.createJobInstanceObject(js);
                        //Retrieve the pending instance to process the job
                        jobInstance = home.getPendingJobInstanceObject(jobName, ddn);
		                if(PWCDefines.debug)
                            System.out.println("New job instance: "+jobInstance);
                    }
				}catch (Exception e)
				{
						 //No job if already being processed, ignore
				}
                if( jobInstance != null ) {
                    // join makes each run finish before the next pending instance is fetched. The
                    // loop stops when no instance is pending or when isJobRunnable refuses, for
                    // example after a run ends in "Failed".
                    do { //In case of job length is small, try to run till all pending instances executed
                        String msgInfo = Log.logInfo(CATALOG_ID, 1, new Serializable [] {ddn, jobName, new Long(jobInstance.id)});
                        System.out.println(msgInfo);
                        if(PWCDefines.debug)
                        System.out.println(msgInfo);
                        Thread thread = new JobProcessor(jobInstance, true);
                        thread.start();
                        thread.join();

                        //Try again for more pending instances of same job
                        try {
                            jobInstance = home.getPendingJobInstanceObject(jobName, ddn);
                        }catch (NoJobDataFoundException nojob) {
                            jobInstance = null;
                        }
                    }while ( isJobRunnable(jobName, ddn) && (jobInstance != null ));
					//this is to set the status code for the script to know the status result of this job
					if(lastRunStatus != null){
						// Only "Done", "No operation" and "Failed" change the code; any other
						// status leaves the default DONE.
						if(lastRunStatus.equals("Done")) statusCode = PWCCLIDefines.DONE;
						if(lastRunStatus.equals("No operation")) statusCode = PWCCLIDefines.NOOP;
						if(lastRunStatus.equals("Failed")) statusCode = PWCCLIDefines.FAILED;
					}
                }else {
                    // Logged under message 8 with the job, the ddn and the blocking status, and
                    // printed to standard error.
                    String logStr = Log.logInfo(CATALOG_ID, 8, new Serializable [] {jobName, ddn, lastRunStatus});
                    if(PWCDefines.debug) System.out.println(logStr);
                    statusCode = PWCCLIDefines.IGNORE;
                    System.err.println(logStr);
                }
            }else {
                // The job name is not defined for this ddn: logged under message 9, with exit code
                // NODEF.
                String logStr = Log.logInfo(CATALOG_ID, 9, new Serializable [] {jobName, ddn});
                if(PWCDefines.debug) System.out.println(logStr);
                statusCode = PWCCLIDefines.NODEF;
                System.err.println(logStr);
            }
        }catch (Exception e) {
            String strLog = Log.logException(CATALOG_ID, 2, e);
            if(PWCDefines.debug) e.printStackTrace();
            throw e;
        }finally {
            if(home != null ) 
                try {((EJBObject)home).remove();}catch(Exception e){}
        }
    }

    /**
     * Exit codes: statusCode after a successful operation, or FAILED for any throwable, including
     * setup failures.
     */
    public static void main ( String [] args ){
        String strDisplay = null;
        int option = 0;
        int length = args.length;
        if ( length > 0 )
        {
         for(int i = 0; i < length ; i++ ) {
          // -start is taken only when two further arguments follow; otherwise scanning continues
          // with the next argument. The first recognised option ends the scan.
          if (args[i].equals("-start")) {
            if ((i+2) < length){ 
             ddn = args[i+1];
             jobName = args[i+2];
             option = 1;
             break;
            }
          }
          else if (args[i].equals("-list")) {
            option = 2;
            break;
          }
     	  else if(args[i].equals("-schedules")){
     		option = 3;
     		break;
      	  }
         } 
	    }
        // With no recognised option, option stays 0, nothing runs, and the exit code is the
        // default DONE.
        try {
		        CLIScheduler theScheduler = new CLIScheduler();
        		strDisplay = Log.logInfo(CATALOG_ID, 4);
                if(PWCDefines.debug) System.out.println(strDisplay + ": " + new Date());
				try {
            			if (option==1) theScheduler.processJob(ddn, jobName);
            			if (option==2) theScheduler.listJobs();
						if (option==3) theScheduler.listSchedules();
                }catch(Exception e) {
            		// Each operation has its own failure message id; the exception is rethrown so
            		// the outer catch exits with FAILED.
            		if (option==1) strDisplay = Log.logException(CATALOG_ID, 5, e);
            		if (option==2) strDisplay = Log.logException(CATALOG_ID, 7, e);
            		if (option==3) strDisplay = Log.logException(CATALOG_ID, 11, e);
                    if(PWCDefines.debug) System.err.println(strDisplay + ": " + new Date());
            		throw e;		
                }
			System.exit(theScheduler.statusCode);
        } catch(Throwable tr) {
            System.err.println("Client Scheduler initialization failed");
            tr.printStackTrace();
            System.exit(PWCCLIDefines.FAILED);
        }
    }

    /**
     * Defaults to DONE; processJob overwrites it, and main passes it to System.exit.
     */
    private int statusCode = PWCCLIDefines.DONE;
    private static final String CATALOG_ID = "CLISCH";
    /**
     * Static so that main can fill them from the arguments before handing them to processJob.
     */
    private static String jobName = null;
    private static String ddn = null;
    /**
     * Written by isJobRunnable and read by processJob, so the exit code reflects the last status
     * checked.
     */
    private String lastRunStatus = null;
}
