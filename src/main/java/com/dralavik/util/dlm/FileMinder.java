package com.dralavik.util.dlm;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Controls file-timestamp updates for all locks in the lock manager
 */
public class FileMinder

	implements IConstants, Runnable {

	/*----------------------------------------------------------------------
	    String, File
	 * 
	 */				
	Map files = null; 
	/**
	 * minder is the running update thread, null when none. sequencer tags each started thread so
	 * that a superseded one stops at its next check.
	 */
	Thread minder = null;
	int sequencer = 0;

	/**
	 * With counter_init 10 and KEEPALIVE 3000 ms, an idle thread exits after 11 empty checks,
	 * roughly 30 seconds.
	 */
	static final int counter_init = 10;
	int counter = counter_init;

	private static final boolean DEBUG = 
		Boolean.getBoolean( "com.dralavik.util.dlm.debug" );


	/**
	 * 
	 */
	FileMinder() { this.files = new Hashtable(); }


	/**
	 *  Prints message about file-minder action to std-out
	 * 
	 * @param msg String 
	 */
	void debug(String msg) {
		
		if (DEBUG) { 
			System.out.println(
					"[" + Thread.currentThread().getName() + "] file-minder: " + 
					msg
			);
		}
	}


	/**
	 *  Count number of files in minder
	 * 
	 * @return int  - number of files in minder
	 */
	synchronized int count() { return this.files.size(); }


	/**
	 * 	Determines whether minder should keep going - updating file timestamps
	 * 	 (minder may "blindly" update file timestamps without checking to see
	 *  if a particular file should be updated.  Thus, the minder's run method
	 *  should not be called from external objects.)
	 * 
	 * @param sequencer int 
	 * @return boolean - <code>true</code> if minder should keep going. <code>
	 *  false</code> otherwise
	 */
	synchronized boolean keepGoing(int sequencer) {
		// A thread with a stale sequencer stops without touching minder, which now belongs to a
		// newer thread.
		if (this.sequencer != sequencer) { return false; }
		// No files to update
		if (0 == this.files.size()) {

			if (this.counter-- == 0) {
				
				// Clearing minder under the lock lets the next addFile start a fresh thread.
				this.minder = null;
				return false;
			}
		}
		// Stuff to do
		else { this.counter = counter_init; }

		return true;
	}


	/** 
	 *  Update file timestamps
	 */
	public void run() {
		
		// Read after start, so it matches the value addFile has just incremented.
		int sequencer = this.sequencer;
		
		while (keepGoing(sequencer)) {
			
			debug("update (" + sequencer + ")");
			update();

			try { 
				// Interruption is ignored; only keepGoing ends the loop.
				Thread.currentThread().sleep( KEEPALIVE ); 
			} 
			catch (Exception ex) { }
		}

		debug("" + sequencer + " bailing out");
		exitMinderThread(Thread.currentThread());
	}


	/**
	 * 	Add a file to the list-of-files that need to have their timestamps 
	 * periodically updated
	 * 
	 * @param key String 
	 * @param file File 
	 */
	synchronized void addFile(String key, File file) {

		debug("add-file: " + key);

		// Add this guy to the list of files that need to have their timestamps
		// updated
		this.files.put(key, file);

		// Start up new minder process
		if (1 == this.files.size() && null == this.minder) {

			// A thread starts only when the map goes from empty to one entry and none is running;
			// an idling thread picks up new files itself. As a daemon it does not hold the JVM
			// open.
			++this.sequencer;
			this.minder = new Thread(this);
			this.minder.setDaemon(true); this.minder.start();
		}
	}


	/**
	 *  Remove file from list-of-files that need to have their timestamps 
	 * updated
	 * 
	 * @param key String 
	 */
	synchronized File removeFile(String key) {

		debug("remove-file: " + key);
		Object o = this.files.remove(key);
		if (null == o) { debug("remove-file - null!"); }
		return (File) o; 
	}


	/**
	 * 	Exit minder  (synchronized to remember that the minder is managing the
	 * list-of-files.  if a new file has just been added while an existing
	 * minder is exiting, then we need to be sure that one minder is expecting
	 *  to exit and at the same time another minder is coming into existence.
	 *   Hence, the need for synchronized methods to this instance.
	 * 
	 * @param t Thread 
	 */
	synchronized void exitMinderThread(Thread t) { 

		// An old thread must not clear a newer minder.
		if (this.minder == t) { this.minder = null; }
	}


	/**
	 *  Update timestamps on all of the files in the minder (synchronized to
	 * have a protectied, unconcurrent view of this minder (synch for over
	 * the entire update method...)
	 * 
	 * @return boolean - <code>true</code> if there are files in the minder
	 *  that need to be periodically updated. <code>false</code> otherwise
	 */
	synchronized boolean update() {

		// The lock is held for the whole pass, so addFile and removeFile wait and the key set
		// cannot change mid-iteration. A failed setLastModified is only logged.
		int count = 0;
		long now = new Date().getTime();

		for (String key: (Set<String>) this.files.keySet()) {
			File file = (File) this.files.get(key);
			debug("set-time: " + file.getName());
			if (false == file.setLastModified(now)) {
				debug("set-last-time failed");
			}
			++count;
		}

		return ((count > 0) ? true : false);
	}


	/**
	 * 	return thread-count for the entire jvm process. For now, only used for
	 * 'main'
	 * @return int 
	 */
	static int threadcount() {

		// Counts only the caller's thread group, as an estimate.
		return Thread.currentThread().getThreadGroup().activeCount();
	}
		
		
	/**
	 * @param args String[]
	 */
	public static void main(String args[]) {

		String filename = "/var/tmp/locks/rla.tst";
		File file = new File(filename);

		try {

			FileMinder fm = new FileMinder();

			// Repeated add and remove of one file, to watch thread and memory counts.
			for (int i = 0; i < 10000; i++) {

				fm.addFile(filename, file);
				Thread.currentThread().sleep(1);
				fm.removeFile(filename);
				if (0 == (i % 100)) {
					
					System.gc();
					System.out.println("threads: " + threadcount() + " " +
									   "files: " + fm.count() + " " + 
									   "free mem: " + 
									Runtime.getRuntime().freeMemory()
					);
				}
			}
			System.out.println("all done!");

		} catch (Exception e) { e.printStackTrace(); }
	}
}
