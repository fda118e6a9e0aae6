/*
 * Queue contract for Runnables, optionally tagged with an int replyTo.
 */
package com.dralavik.threads;

public interface IRunnableQueue {
	public void enqueue(Runnable r);

	public void enqueue(Runnable r, int replyTo);
}
