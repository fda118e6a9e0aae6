/*
 * Publisher-specific start parameters that add no data to the base.
 */
package com.dralavik.fs.pub.params;

import com.dralavik.fs.mom.MOMStartParams;

public class PublisherStartParams extends MOMStartParams 
{
	public PublisherStartParams()
	{}
}
