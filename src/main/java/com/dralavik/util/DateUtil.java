package com.dralavik.util;

import java.util.Date;

public abstract class DateUtil {

	/**
	 * Prints the date for a millisecond timestamp given as the only argument.
	 */
	public static void main(String[] args) throws Exception {
		// Any other number of arguments prints nothing.
		if(args.length == 1){
			Date theDate=new Date(Long.parseLong(args[0]));	
			System.out.println(theDate.toString());
		}

	}

}
