package com.dralavik.util.dlm;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * A pool hands out in-process locks backed by one file on disk. Across processes, up to
 * "concurrency" files named basename.0 to basename.(concurrency-1) may exist. Within this JVM all
 * holders share the single file this pool created.
 */
public class LockPool implements IConstants, ILockPool {
    private static final String GUARD   = "pool";
    private Map locks = new Hashtable ();
    private int concurrency = 0;
    private int lockcount = 0;
    private String basename = null;
    private File lockfile = null;
    private String lockfilename = null;
    /**
     * One minder is shared by all pools in the JVM and keyed by lock file name.
     */
    private static FileMinder minder = new FileMinder ();
    private static final boolean DEBUG = Boolean.getBoolean ("com.dralavik.util.dlm.lp.debug");

    /**
     *  LockPool (...)
     *
     *  the constructor.  the lock pool needs a name, the base to use for
     *  the lock file to be created in the file system, the degree of 
     *  concurrency and the size of the pool (i.e. how many total simultaneous
     *  locks allowed.
     */
    LockPool (String basename, int concur, int lockcnt) {
        this.debug ("LockPool(" + basename + ")");
        this.basename = basename;
        this.concurrency = concur;
        this.lockcount = lockcnt;
    }

    /**
     *  get- and -set lockfile ()
     */
    synchronized File getlockfile () { return lockfile; }
    synchronized void setlockfile (File lockfile, String lockfilename) {
        minder.addFile (lockfilename, lockfile);
        this.lockfilename = lockfilename;
        this.lockfile = lockfile; 
    }


    /**
     *  message (...)
     */
    void message (String msg) {
        System.out.println ("[" +  Thread.currentThread ().getName () + "] [ "
            + this.basename + "] " + "pool: " + msg);
    }

    /**
     *  warn (...)
     */
    void warn (String msg) {
        this.message (msg);
    }

    /**
     *  debug (...)
     */
    void debug (String msg) {
        if(DEBUG) {
            this.message (msg);
        }
    }

    /**
     *  put (...)
     *
     *  put the lock into your own internal structure.
     */
    private ILock put (ILock l) {
        // The map serves as a set of live locks; its size is what getLock compares against
        // lockcount.
        locks.put (l, this); return l;
    }

    /**
     *  atomicCreate (...)
     *
     *  try to create a file.  return true if it was previously not
     *  there.  return false if it was already there.
     */
    private boolean atomicCreate (File thefile) {
        try {
            if (thefile.createNewFile ()) { return true; }
        } catch (Exception ioe) { }
        return false;
    } 

    /**
     *  mkFileName (...)
     */
    private String mkFileName (int i) {
        return this.basename + "." + i;
    }

    /**
     *  mkFile (...)
     *
     *  generate the name of a file to use
     */
    private File mkFile (int i) {
        String name = mkFileName (i);
        return new File (name);
    }

    /**
     *  isOrphan (...)
     *
     *  return true if the file is more than 9 seconds old
     */
    boolean isOrphan (File f) {
        if (!f.exists ()) { return false; }
        long now = (new java.util.Date ()).getTime ();
        long then = f.lastModified ();
        // lastModified gives 0 when the time can't be read, and such files are never treated as
        // orphans.
        if (0 == then) { return false; }
        // Age counts from the last modification: a file 9001 ms old is an orphan, one 9000 ms old
        // is not.
        if ((now - then) > 9000L) { return true; }
        return false;
    }

    /**
     *  dropLockFile (...)
     *  do the cleanup work for a lockfile - make it go away
     */
    private void dropLockFile () {
        debug ("drop-lock: " + lockfilename);
        File f = minder.removeFile (lockfilename);
        if (null != f) {
            debug ("deleting-file: " + lockfilename);
            f.delete ();
        }
        this.lockfile = null;
        this.lockfilename = null;
    }

    /**
     *  killOrphan (...)
     *  get rid of files > 9 seconds old
     */
    private void killOrphan (File f) {
        if (!isOrphan (f)) return;
        // The guard file serialises orphan removal between processes, so two of them can't both
        // judge one file stale and delete a copy just recreated by a third.
        File guard = new File (this.basename + ".orphan");
        int i;
        // -------------------------------- try 1000 times to get the guard file
        boolean got = false;
        // This makes up to 1000 tries 10 ms apart, about 10 seconds, then leaves the file alone.
        for (i = 0; i < 1000; ++i) {
            if (atomicCreate (guard)) { 
                got = true; 
                break; 
            }
            try {
                Thread.currentThread (); Thread.sleep (10);
            } catch (Exception ignore) { }
        }
        // ------------------------------------------- we got it?  ok, delete the file
        if (!got) { return; }
        try {
            // The age is checked again under the guard, since another process may have removed and
            // recreated the file meanwhile.
            if (isOrphan (f)) {
                f.delete ();
            }
        } finally {
            // The guard is always removed; a leftover guard would block orphan removal for this
            // basename in every process.
            try { guard.delete (); } catch (Exception ignore) { }
        }
    }
   
    /**
     *  getLockFile ()
     *
     *  return a unix file for a lock out of the lockfile pool
     *  null if all are in use 
     */
     private File getLockFile () {
             File level1 = this.getlockfile ();
             // Reusing the file already held lets many in-process locks share one slot.
             if (null != level1) { return level1; } // the simple case first
             File curr= null;
             // --------------------------------- level 1 - basic loop
             for (int j = 0; j < 2; ++j) {
                     for (int i = 0; i < concurrency; ++i) {
                             curr = mkFile (i);
                             String currname = mkFileName (i);
                             killOrphan (curr);
                             if (this.atomicCreate (curr)) {
                                     debug ("creating " + currname);
                                     this.setlockfile (curr, currname); 
                                     return curr;
                     }
                     }
         }
         return null;
    }
    

    /** 
     *  getLock (...) - throws DLMExclusionException
     *
     *  try to get a lock from the pool.  return null if the pool is full.
     */
    synchronized public ILock getLock ()  throws DLMException {
        // ---------------------- is the pool full?  then return null 
        //            all the locks are spoken for
        if (this.locks.size () == this.lockcount) { 
            // A full pool returns null rather than throwing, so callers must handle both outcomes.
            debug ("get-lock - all locks in use");
            return null; 
        }
        // ---------------------- now let's see if we have a lockfile to use
        if (null == this.lockfile) {
            this.lockfile = getLockFile ();
        }
        // ---------------------- if we still haven't found one, we're too busy
        if (null == this.lockfile) { 
            debug ("get-lock - can't get a lockfile");
            // This is reached when every slot file on disk is held by some other holder.
            throw new DLMExclusionException ("busy"); 
        }
        // ---------------------- we've got the lockfile, let's use it and
        //                          return the tool
        Lock l = new Lock (this);
        return this.put (l);
    }

    /**
     *  checkIfAny (...)
     *
     *  return whether there are any locks or not
     */
    public boolean checkIfAny () {
        // This scans the files on disk, so it counts holders in every process; files past the
        // orphan age don't count.
        for (int i = 0; i < this.concurrency; ++i) {
            File f = mkFile (i);
            if (f.exists ()) {
                if(!isOrphan (f)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *  release (...)
     *
     *  release the lock
     */
    synchronized public void release (ILock l) {
        this.debug ("release [" + (this.locks.size () - 1) + "]");
        this.debug ("held: " + l.getage ());
        locks.remove (l);
        // The shared file is kept while any in-process lock remains and is deleted only with the
        // last one.
        if (0 == locks.size ()) {
            dropLockFile ();
        }
    }

    /**
     *  test1 (...)
     *
     *  test taking and releasing a lock in a single thread
     */
    static void test1 () {
        try {
            LockPool pool = new LockPool ("/var/tmp/locks", 1, 1);
            ILock tmp = null;
            int i;
            for (i = 0; i < 1000000; ++i) {
                    tmp = pool.getLock ();
                    if (null == tmp) { 
                            System.out.println ("didn't get the lock - bailing out");
                            return; 
                    }
                    Thread.currentThread(); Thread.sleep (1);
                    tmp.release ();
                    if (0 == (i % 100)) { 
                            System.gc ();
                            System.out.println ("free mem: " + Runtime.getRuntime ().freeMemory ());
                    }
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    /**
     *  LockPoolTest
     *
     *  the bean for multi threaded testing
     */
    static class LockPoolTest extends Thread {
            LockPool pool = null;
            int loops;
            boolean flag = false;
            long t = 0;
            LockPoolTest (LockPool pool, int loops, boolean flag) {
                    this.pool = pool;
                    this.loops = loops;
                    this.flag = flag;
            }
            long time () {
                    return (new Date ().getTime ());
            }
            void msg (String str) {
                    System.out.println (this.getName () + ": " + str);
            }
            public void run () {
            for (int i = 0; i < this.loops; ++i) {
            try {
                            t = time ();
                ILock l = pool.getLock ();
                            msg ("time: " + (time () - t));
                            if (flag) { Thread.sleep (1000); }
                l.release ();
                            if (flag) { Thread.sleep (1000); }
            } catch (Exception e) {
                e.printStackTrace ();
            }
            }
          }
    }

    /**
     *  test2 (...)
     *
     *  multi threaded lock pool test
     */
    static void test2 (int threads, int loops) {
        // With size 10 and concurrency 1, both threads share one lock file. Even-numbered threads
        // hold each lock for 1 s and then pause 1 s.
        LockPool pool = new LockPool ("/var/tmp/locks", 1, 10);
        LockPoolTest pool_tests [] = new LockPoolTest [threads];
        try {
                    for (int i = 0; i < threads; ++i) {
                       pool_tests [i] = new LockPoolTest (pool, loops, (0 == (i % 2)));
                        pool_tests [i].start ();
             }
                    for (int i = 0; i < threads; ++i) {
                        pool_tests [i].join ();
             }
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    /**
     *  main (...)
     */
    public static void main (String [] args) {
            test2 (2, 5000);
    }
}
