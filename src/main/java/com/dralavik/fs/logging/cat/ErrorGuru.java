/*
 * Finds a resolution for an error description by checking whether any resource bundle key occurs
 * in it. doesThisContainErrors must run first to set what howDoIFixTheProblem returns.
 */
package com.dralavik.fs.logging.cat;

import java.util.Enumeration;
import java.util.ResourceBundle;

public class ErrorGuru
{
	private ResourceBundle errorList = null;
	private String resolution = null;

	public ErrorGuru(ResourceBundle r)
	{
		errorList = r;
	}

	public String howDoIFixTheProblem()
	{
		return resolution;
	}

	public boolean doesThisContainErrors(String desc)
	{
		String key = null;
		Enumeration en;

		if (desc == null)
			return false;
		
		for (en = errorList.getKeys(); en.hasMoreElements();)
		{
			key = (String) en.nextElement();
			// Stops at the first key found; if several keys match, the bundle's key order decides
			// which one wins.
			if (desc.indexOf(key) > -1)
			{
				resolution = errorList.getString(key);
				return true;
			}
		}

		return false;
	}
}
