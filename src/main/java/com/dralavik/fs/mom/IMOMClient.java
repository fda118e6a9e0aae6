/*
 * Lifecycle contract for messaging clients: initialize, start, then stop.
 */
package com.dralavik.fs.mom;

public interface IMOMClient
{
	public void	init( MOMInitParams initParams ) throws MOMInitializationException;
	public void	start( MOMStartParams startParams ) throws MOMInitializationException;
	public void	stop();
}
