/*
 * Turns an array of schedule records into the text shown by the command-line listing. The
 * constructor derives the start date, start time and end date from the first record. The getters
 * build the try, end-time and repeat text on demand and also cache them in fields. All of it reads
 * schedules[0]; only the repeat-day list reads the other records.
 */
package com.dralavik.pwc.cli;

import com.dralavik.pwc.common.ScheduleObject;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CLIScheduleDisplay
{
	
	//Constructors
	public CLIScheduleDisplay (ScheduleObject [] s) 
	{
		schedules = s; 
		// Reads element 0 without a check, so the array must hold at least one schedule.
		long startTimestamp = schedules[0].startDateTime;
		long endTimestamp   = schedules[0].endDateTime;	
		
		if(startTimestamp > 0)
		{
			Timestamp start = new Timestamp (startTimestamp);
			String startStr = start.toString();
				
			StringBuffer sb = new StringBuffer();
			// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f", so these slices reorder it to
			// "mm/dd/yyyy", and startTime keeps "hh:mm" in 24-hour form.
			sb.append(startStr. substring(5,10).replace('-','/'));
			sb.append("/");
			sb.append(startStr.substring(0,4));
			startDate = sb.toString();
			startTime = startStr.substring(11,16);
		}
			
		// Any end value of zero or less, including -1000, leaves the schedule open-ended and shows
		// "Forever".
		if(endTimestamp > 0 && endTimestamp != -1000)
		{
				
			Timestamp end = new Timestamp (endTimestamp);
			String endTime = end.toString();
			
			StringBuffer sb = new StringBuffer();
			sb.append(endTime.substring(5,10).replace('-', '/'));
			sb.append("/");
			sb.append(endTime.substring(0,4));
			endDate = "Until   " + sb.toString();
			                
		}
		else
		{
			endDate = "Forever";
		}
	}
	
	
	//Getters
	public String getStartDate() 
	{ 
		return startDate; 
	}
	
	
	public String getEndDate() 
	{
		return endDate;
	}

  public String getStartTime()
	{
		
		if(!(startTime == null))
		{
			
			// The hour selects a 12-hour label, and its first space is replaced by the minutes:
			// "14:05" gives timeAMPM[14] "2 pm", which becomes "2:05 pm".
			return timeAMPM[Integer.parseInt(startTime.substring(0,2))].replaceFirst(" ", ":" + startTime.substring(3,5) + " ");
		}
		else
			return startTime;
	
		
  }

 
  public String getTryOption()
  {
		int i = schedules[0].processWindowMinutes;
		int j = schedules[0].repeatInterval;
		 
		// A value of -1 in either the processing window or the repeat interval means one attempt
		// only.
		if ( (i == -1) || (j == -1))
		{ 
			tryOption = "Try Once";
		} 
		else
		{
			tryOption = "Try Every "+ j + "mins";
		}
			
		return tryOption;    			
  }
 
   
  
  public String getEndTime()
  {
		// The window minutes are added to today's start time on a calendar, so the result wraps
		// past midnight: 23:30 plus 90 gives "1:00", shown as "1:00 am". Without a window or a
		// start time, the previously stored endTime is used, which is null on the first call.
		if(schedules[0].processWindowMinutes != -1 && startTime != null) 
		{
    		GregorianCalendar calendar = new GregorianCalendar();
    		calendar.set(Calendar.HOUR_OF_DAY, (Integer.parseInt(startTime.substring(0,2))));
    		calendar.set(Calendar.MINUTE, (Integer.parseInt(startTime.substring(3,5))));
    		calendar.add(Calendar.MINUTE, schedules[0].processWindowMinutes);
      
    		endTime = "" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + (calendar.get(Calendar.MINUTE) < 10 ? "0" : "") + calendar.get(Calendar.MINUTE);
   
		}
     
    	if(!(endTime == null) )
    	{    			
			// The hour before the colon selects the label, and the colon and minutes are spliced
			// in after the number.
			return timeAMPM[Integer.parseInt(endTime.substring(0,endTime.indexOf(":")))].replaceFirst(" ", endTime.substring(endTime.indexOf(":")) + " ");
    	}    		
    	else
    		return endTime;
  }
  
   
  public String getRepeatOption()
  {

		
		// The repeat text is chosen from the flags string of the first schedule's type; flags
		// matching none of the three groups return whatever was stored before, initially null.
		if(schedules[0].scheduleType.flags.equals("NONCYCLICAL"))
			repeatOption = "Do not repeat this event"; 		                         

		if( (schedules[0].scheduleType.flags.equals("DAILY")) || (schedules[0].scheduleType.flags.equals("WEEKLY")) 
      		|| (schedules[0].scheduleType.flags.equals("EVERYOTHERDAY") ) || (schedules[0].scheduleType.flags.equals("EVERYTHIRDDAY") ) 
      		|| (schedules[0].scheduleType.flags.equals("EVERYFOURTHDAY") ) || (schedules[0].scheduleType.flags.equals("EVERYOTHERWEEK") )
      		|| (schedules[0].scheduleType.flags.equals("EVERYTHIRDWEEK") ) || (schedules[0].scheduleType.flags.equals("EVERYFOURTHWEEK") ) )
    	{
      		repeatOption = new String();                   
      		// skipInterval indexes skipDayOption (0 to 3), and each record's repeatDay (1 to 7)
      		// names a weekday, so two weekly records give, for example, "Every
      		// Monday,Thursday".
      		repeatOption =  skipDayOption[schedules[0].scheduleType.skipInterval];
			repeatOption = repeatOption + "    " + day[schedules[0].repeatDay] ;
			
			for ( int i = 1; i < schedules.length; i++)
				repeatOption = repeatOption + "," + day[schedules[i].repeatDay];
	    	
		}
    
       	if( (schedules[0].scheduleType.flags.equals("MONTHLY")) || (schedules[0].scheduleType.flags.equals("YEARLY"))
      		|| (schedules[0].scheduleType.flags.equals("EVERYOTHERMONTH") ) || (schedules[0].scheduleType.flags.equals("EVERY3MONTHS") )
      		|| (schedules[0].scheduleType.flags.equals("EVERY4MONTHS") ) || (schedules[0].scheduleType.flags.equals("EVERY6MONTHS") ) )
    	{
			repeatOption = new String();
  			// For the monthly group, repeatDay is printed as a day-of-month number, and
  			// skipInterval indexes skipMonthOption (0 to 5).
  			repeatOption = "on day " + schedules[0].repeatDay + " of the month every ";
      
      		repeatOption = repeatOption + (skipMonthOption[schedules[0].scheduleType.skipInterval]);
      		
		}
		return repeatOption;
  }
 
    
  //variables
  
  private ScheduleObject[] schedules = null;
  private String startDate = null;
  private String startTime = null;
  private String tryOption = null;
  private String endTime = null;
  private String repeatOption = null;
  private String endDate = null;
  private static final boolean DEBUG = false;
  /**
   * Index 0 is empty so that repeatDay 1 maps to Sunday.
   */
  public String [] day = { "" , "Sunday", "Monday", "Tuesday","Wednesday","Thursday","Friday","Saturday"};  		
  public String [] skipDayOption = { "Every" , "Every other" ,  "Every third", "Every fourth" };
  public String [] skipMonthOption = { "month" , "other month" , "3 months" , "4 months" , "6 months" , "yearly" };
  /**
   * One label per hour of the day, indexed 0 to 23.
   */
  public String [] timeAMPM = { "12 am", "1 am", "2 am", "3 am", "4 am" , "5 am" , "6 am" , "7 am" , "8 am" , "9 am" , "10 am" , "11 am", 
		  							"12 pm", "1 pm", "2 pm", "3 pm", "4 pm" , "5 pm" , "6 pm" , "7 pm" , "8 pm" , "9 pm" , "10 pm" , "11 pm" };
   
}
