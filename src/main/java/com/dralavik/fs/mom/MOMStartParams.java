/*
 * Empty start parameters that subclasses extend to pass data to start.
 */
package com.dralavik.fs.mom;

public class MOMStartParams 
{
	public MOMStartParams()
	{}
}
