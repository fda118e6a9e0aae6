package com.dralavik.util.dlm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

/**
 * Lock state lives in files beside the lock directory, named from its canonical path. For example,
 * "/var/tmp/locks" uses "/var/tmp/locks.dlm.version", "/var/tmp/locks.dlm.writelock.0" and
 * "/var/tmp/locks.dlm.readlock.0" to ".9". The maps are static, so all instances in a JVM share
 * pools and cached versions.
 */
public class LockMgrImpl implements ILockMgr, IConstants {
    static Map versions      = new HashMap();
    static Map timestamps    = new HashMap();
    static Random rand       = null;
    static Map pools         = new Hashtable();

    /**
     * Backoff delays average 10 ms, so a 1000-try retry loop gives up after roughly 10 seconds.
     */
    static Poisson fish     = new Poisson (10.0);
    private static final boolean DEBUG  = Boolean.getBoolean ("com.dralavik.util.dlm.lmi.debug");
    private static final boolean WARN   = Boolean.getBoolean ("com.dralavik.util.dlm.lmi.warn");

    protected LockMgrImpl () { 
        rand = new Random (new Date ().getTime ()); 
    }

    /**
     *  message (...)
     *  emit a message to standard out
     */
    private void message (String type, String str) {
        System.out.println ("lock-mgr [" + type + "] ["
            + Thread.currentThread ().getName () + "] " + str);
    }

    /**
     *  warn (...)
     *  emit a warning message (if in warning mode) 
     */
    private void warn (String str) {
        if (WARN) this.message ("warn", str) ;
    }

    /**
     *  debug (...)
     *  emit a debug message.  do nothing if not in debug mode)
     */
    private void debug (String str) {
        if (DEBUG) this.message ("debug", str) ;
    }

    /**
     *  mkVersionFile (...)
     *
     *  given a directory path, generate the path to be used by the
     *  version file.
     */
    private File mkVersionFile (String dirpath) { 
        // The file sits next to the directory, not inside it: "/var/tmp/locks" gives
        // "/var/tmp/locks.dlm.version".
        return new File (dirpath + "." + "dlm.version"); 
    }

    /**
     *  backoff (...)
     *
     *  sleep for a poisson distributed number of milliseconds
     */
    void backoff (int which) {
        int sz = fish.nextPoisson ();
        debug ("backoff: " + sz);
        this.sleep (sz);
    }

    /**
     *  sleep (...)
     *
     *  put the current thread to sleep for a given number of milliseconds
     */
    private void sleep (int millis) {
        // A Poisson draw can be 0, and the clamp keeps every backoff at least 1 ms. An interrupt
        // is swallowed and just ends the sleep early.
        millis = (millis > 0) ? millis : 1 ;
        try {
            long duration = millis;
            Thread.currentThread();
            Thread.sleep (duration);
        } catch (Exception ignore) { 
        }
    }

    /**
     *  atomicCreate (...)
     *
     *  try to create a file.  return true if it was previously not
     *  there.  return false if it was already there.
     */
    boolean atomicCreate (File thefile) {
        try {
            // createNewFile is atomic across processes, which is what lets a file serve as a lock.
            // Any I/O error is reported the same as "already there".
            if (thefile.createNewFile ()) { return true; }
        } catch (Exception ioe) { }
        return false;
    }

    /**
     *  getDirPath (...)
     *
     *  return the file path 
     *  throw a DLMException if it's bad.
     */
    private String getDirPath (File directory) throws DLMException {
        if (null == directory) 
            throw new DLMException ("lock dir argument is null");
        String rv = null;
        try {
            // The canonical form makes different spellings of one directory share the same pools
            // and lock files.
            rv = directory.getCanonicalPath ();
        } catch (Exception e) {
            throw new DLMException (directory.toString () 
                + " - path invalid");
        }
        return rv;
    }

    /**
     *  getCount (...)
     *
     *  return the size of the cache.
     */
    private synchronized int getCount () { 
        return pools.size () + versions.size () + timestamps.size () ;
    }


    /**
     *  getReaderPool (...)
     *
     *  return the reader lock pool (concurrency 10, up to 10000 locks).
     *  the pool returned here is not specific to a particular version/timestamp.
     */
    private synchronized LockPool getReaderPool (String dirpath) {
        LockPool rv = null;
        String key = dirpath + "." + "dlm.readlock";
        rv = (LockPool) pools.get (key);
        if (null == rv) {
            // All readers in this JVM share one pool: up to 10 files on disk and up to 10000
            // in-process locks.
            rv = new LockPool (key, 10
                , 10000); 
            pools.put (key, rv);
        }
        if (null == rv) {
            System.out.println ("get-reader-pool: returns null");
        }
        return rv;
    }

    private ILock i_getReadLock (String dirpath) {
        LockPool pool = getReaderPool (dirpath);
        if (null == pool) { return null; }
        try {
            return pool.getLock ();
        } catch (Exception ignore) { 
            return null; 
        }
    }

    /**
     *  getReadLock (lockdir)
     *
     *  return a readlock on the directory specified by lockdir
     *  throw a DLMNeedsUpdateException (subclass) if that lock is
     *  stale and needs to be updated. 
     *
     *  this method will wait for the write lock.
     */
    public ILock getReadLock (File lockdir) throws DLMException {
        String path = getDirPath (lockdir);
        ILock rv = null;
        ILock tmp = null;
        // -------------------------------- check to see if the version has changed
        if (this.i_checkIsStale (path)) {
            throw new DLMNeedsUpdateException (path + " - has changed on disk");
        }
        // -------------------- lock on writelock so we'll be safe with rendezvous
        try {
            // The write lock is held only while the read lock is taken. A writer keeps it for its
            // whole write, so no new reader can start while the writer waits for readers to drain.
            for (int i = 0; i < 1000; ++i) {
                tmp = i_getWriteLock (path);
                if (null != tmp) { break; }
                this.backoff (i);
            }
            if (null == tmp) {
                throw new DLMExclusionException (path 
                    + " - can't get write lock to get read lock");
            }
            if (null == (rv = i_getReadLock (path))) {
                throw new DLMExclusionException (path + " - can't get read lock");
            }
        } finally {
            // The write lock is released whether or not the read lock succeeded; only the read
            // lock stays with the caller.
            if (null != tmp) { tmp.release (); }
        }
        if (null == rv) this.warn ("get-read-lock --> null");
        return rv;
    }

    /**
     *  i_checkForReadLocks (...)
     *  return true if there are readers on the filesystem.
     *
     *  this method must be called with the writelock taken.
     */
    boolean i_checkForReadLocks (String dirpath) {
        LockPool pool = getReaderPool (dirpath);
        // This sees read lock files from every process, not just this one. Files older than the
        // orphan age are ignored.
        return pool.checkIfAny ();
    }

    /**
     *  getWriterPool (...)
     *
     *  return a lock pool with size 1 and concurrency 1.
     */
    synchronized private LockPool getWriterPool (String dirpath) {
        LockPool rv = null;
        String key = dirpath + "." + "dlm.writelock";
        rv = (LockPool) pools.get (key);
        if (null == rv) {
            // Concurrency 1 means one file on disk, so at most one process holds it. Size 1 means
            // at most one holder inside this JVM.
            rv = new LockPool (key, 1, 1);
            pools.put (key, rv);
        }
        if (null == rv) this.warn ("get-writer-pool returns null") ;
        return rv;
    }

    /**
     *  i_getWriteLock (...)
     *
     *  take out a write lock on a directory
     */
    private ILock i_getWriteLock (String dirpath) {
        debug ("i-get-write-lock: " + dirpath);
        LockPool wp = getWriterPool (dirpath);
        ILock rv = null;
        try {
            // A full pool (null) and a slot taken elsewhere (exception) both end up as null, which
            // callers retry with backoff.
            rv = wp.getLock ();
        } catch (Exception ignore) { 
        }
        if (null == rv) this.warn ("i-get-writelock --> null") ;
        return rv;
    }

    /**
     *  getWriteLock (...)
     *
     *  wait until you can get a write lock.  take the write lock
     *  and then wait for all readers on the volume to clear out.
     */
    public ILock getWriteLock (File lockdir) throws DLMException {
        String path = this.getDirPath (lockdir);
        ILock rv = null;
        // -------------------------------- try 1000 times to get the write lock
        for (int i = 0; i < 1000; ++i) {
            rv = this.i_getWriteLock (path);
            if (null != rv) { break ; }
            this.backoff (i);
        }
        if (null == rv) {
            throw new DLMExclusionException (lockdir.toString () 
                + " - can't get write lock (writers present)");
        }
        // ----------------------------------- now let's wait for the readers to go
        boolean ok = false;
        for (int i = 0; i < 1000; ++i) {
            if (!this.i_checkForReadLocks (path)) { 
                ok = true; 
                break; 
            }
            this.backoff (i);
        }
        if (!ok) {
            // The write lock is handed back so that a writer timing out on readers does not block
            // everyone else.
            rv.release (); rv = null;
            throw new DLMExclusionException (lockdir.toString () 
                + " - can't get write lock (readers present)");
        }
        // -------------------------- increment the version and return the write lock
        this.i_incrVersion (path);
        return rv;
    }

    /**
     *  i_readVersion (...)
     *
     *  read the version file off disk
     */
    private long i_readVersion (String dirpath) {
        long rv = (long) 0;
        File f = mkVersionFile (dirpath);
        // A missing version file is created and seeded with 1. Any read failure, including an
        // empty file, yields 0.
        if (this.atomicCreate (f)) {
            this.i_writeVersion (dirpath, (long) 1);
        }
        try {
            FileInputStream istr = new FileInputStream (f);
            DataInputStream dstr = new DataInputStream (istr);
            rv = dstr.readLong ();
            dstr.close ();
        } catch (Exception e) { }
        return rv;
    }

    private void i_writeVersion (String dirpath, long version) {
        File f = mkVersionFile (dirpath);
        try {
            FileOutputStream ostr = new FileOutputStream (f);
            DataOutputStream dstr = new DataOutputStream (ostr);
            dstr.writeLong (version);
            dstr.flush ();
            dstr.close ();
        } catch (Exception e) { }
    }

    /**
     *  syncVersion (file)
     *
     *  sync the in memory version value with what's on the disk
     */
    public void syncVersion (File lockdir) throws DLMException {
        String path = getDirPath (lockdir);
        ILock rv = null; 
        // This takes only the internal write lock, not getWriteLock, so syncing neither waits for
        // readers nor bumps the version. If no lock comes within 1000 tries, the method returns
        // without syncing and without error.
        try {
            for (int i = 0; i < 1000; ++i) {
                rv = i_getWriteLock (path);
                if (null != rv) { 
                    i_syncVersion (path); 
                    return;
                }
                this.backoff (i);
            }
        } finally {
            if (null != rv) rv.release ();
        }
    }

    private void i_syncVersion (String dirpath) {
        // Order matters: reading the version creates the file if absent, so the timestamp read
        // next is never the 0 that lastModified gives for a missing file.
        this.putVersion (dirpath, i_readVersion (dirpath));
        this.putTimestamp (dirpath, i_readTimestamp (dirpath));
    }

    private void i_incrVersion (String path) {
        // This read-modify-write has no locking of its own and relies on the caller holding the
        // write lock.
        long version = i_readVersion (path);
        this.i_writeVersion (path, version + 1);
    }

    /**
     *  i_readTimestamp (...)
     *
     *  return the timestamp of the version file
     *  don't use the cached timestamp
     */
    private long i_readTimestamp (String dirpath) {
        return mkVersionFile (dirpath).lastModified ();
    }

    /**
     *  getTimestamp (...)
     */
    synchronized private long getTimestamp (String lockpath) {
        Long rv = (Long) timestamps.get (lockpath);
        if (null == rv) { return (long) 0 ; }
        return rv.longValue ();
    }

    /**
     *  putTimestamp (...)
     */
    synchronized private void putTimestamp (String lockpath, long timestamp) {
        timestamps.put (lockpath, new Long (timestamp));
    }

    /**
     *  get version (in memory version)
     *  
     *  return the version of the directory as stored in memory.
     */
    synchronized private long getVersion (String dirpath) {
        Long rv = (Long) versions.get (dirpath);
        if (null == rv) { return (long) 0 ; }
        return rv.longValue ();
    }

    /**
     *  put version (in memory version)
     *
     *  put the version of the directory in memory 
     */
    synchronized private void putVersion (String dirpath, long version) {
        versions.put (dirpath, new Long (version));
    }

    /**
     *  checkIsStale (...)
     *
     *  return true (i.e. it is stale) if the cached timestamp and the 
     *  timestamp of the version file on disk differ or if there's no
     *  timestamp in memory.
     */
    private boolean i_checkIsStale (String dirpath) {
        long ts_cache = getTimestamp (dirpath);
        // A cached 0 means the directory was never synced in this JVM.
        if ((long) 0 == ts_cache) { return true; }
        long ts_disk = i_readTimestamp (dirpath);
        if (ts_disk != ts_cache) { return true; }
        return false;
    }

    /**
     *  release (...)
     *
     *  release the lock
     */
    public void release (ILock lock) {
        lock.release ();
    }

    private void i_release (ILock lock) {
        debug ("i-release");
        lock.release ();
    }

    /**
     *  main (...)
     *
     *  test the read access
     */
    public static void main (String args []) {
        File f = new File ("/var/tmp/locks");
        if (!f.exists ()) return;
        LockMgrImpl mgr = new LockMgrImpl ();
        ILock tmp = null;
        try {
            // The sync sets the cached timestamp; without it every getReadLock would throw
            // DLMNeedsUpdateException.
            mgr.syncVersion (f);
            for (int i = 0; i < 10000; ++i) {
                tmp = mgr.getReadLock (f);
                Thread.currentThread(); Thread.sleep (1);
                tmp.release ();
                if (0 == (i % 100)) { // print the stats
                    System.gc ();
                    System.out.print ("cache: " + mgr.getCount ());
                    System.out.println ("free mem: " + Runtime.getRuntime ().freeMemory ());
                }
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }
}
