/*
 * Contract for running a Runnable, optionally with an int priority.
 */
package com.dralavik.threads;

public interface IThreadManager {

	public void run(Runnable r);

	public void run(Runnable r, int priority);

}
