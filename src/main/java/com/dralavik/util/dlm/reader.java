/*
 * Multithreaded test of reader locking: main starts several threads that each run test, which
 * repeatedly takes and releases a reader lock through LockManager and prints a running average of
 * the round-trip time. A lock failing with DLMNeedsUpdateException is followed by
 * LockManager.syncVersion before retrying. The static value field is shared by every thread;
 * update refreshes it from the work file and work checks the file against it. nulltest and testx
 * are alternative loops that use the same retry pattern.
 */
package com.dralavik.util.dlm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Date;
import java.util.Random;

public class reader extends Thread {

        static final String LOCK_DIR = "/var/tmp/locks";  
    static Random rand = new Random ();
    static int update_count = 1;
        private boolean locking = true;
        private String name = null;
        private File lockdir = null;
        private String workfile = null;
        private int loops = 0;

        /**
         * Waits rand.nextInt(max) + max/2 milliseconds, so max 50 gives 25 to 74 ms; max must be
         * positive, as Random.nextInt requires.
         */
        static void sleep (int max) {
            int size = max/2;
            int millis = rand.nextInt (max) + size;
            try {
                Thread.currentThread();
                Thread.sleep (millis);
            } catch (Exception ignore) { }
    }

    /**
     * Shared by all threads and holds "<unset>" until the first update.
     */
    static String value = "<unset>";
    /**
     * Replaces the shared value with the first line of f; if reading fails, the trace is printed
     * and value keeps its old contents.
     */
    void update (String f) {
        try {
            BufferedReader r = new BufferedReader (new FileReader (f));
            value = r.readLine ();
            r.close ();
        } catch (Exception e) {
            e.printStackTrace ();
        }
        print ("update: " + value);
    }

        static void print (String str) { System.out.println (str); System.out.flush (); }

        void nullwork (String f) {
                return;
        }

    /**
     * Reads the file twice, about 25 to 74 ms apart, and prints OOPS whenever its first line
     * differs from the cached value; a missing file is skipped quietly.
     */
    void work (String f) {
        String tname = Thread.currentThread ().getName ();
        for (int i = 0; i < 2; ++i) {
        try {
            BufferedReader r = new BufferedReader (new FileReader (f));
            String n = r.readLine ();
            r.close ();
            if (!value.equals (n)) { print ("OOPS: val: " + value + " line: " + n); }
        } catch (FileNotFoundException fnfe) {}
        catch (Exception e) {
            e.printStackTrace ();
        }
        sleep (50);
        }
    }

    public reader (boolean locked, String name, File lockdir, String workfile, int loops) {
                this.locking = locked;
                this.name = name;
                this.lockdir = lockdir;
                this.workfile = workfile;
                this.loops = loops;
    }

    /**
     * Times the whole test run and reports it labelled by whether locks were used.
     */
    public void run () {
                Date start = new Date ();
                test (this.locking, this.name, this.lockdir, this.workfile, this.loops);
                Date stop = new Date ();
                System.out.println ((this.locking ? "with" : "without") + " locks: " 
                        + "duration: " + (stop.getTime () - start.getTime ()));
    }

    /**
     * Makes up to 100 attempts per iteration. A stale lock triggers update, then syncVersion, then
     * another attempt. An exclusion waits roughly 10*(k+1) ms (about 5 to 14 ms on the first
     * attempt, 10 to 29 on the second), and any other exception abandons the iteration.
     */
    void nulltest (boolean locked, String name, File lockdir, String workfile, int loops) {
        ILock tmp = null;
            for (int i = 0; i < loops; ++i) {
                    for (int k = 0; k < 100; ++k) {
                          try {
                                  tmp = LockManager.getReaderLock (lockdir);
                                  break;
                      } catch (DLMNeedsUpdateException e) {
                                  update (workfile);
                        try { LockManager.syncVersion (lockdir);
                        } catch (Exception ignore) { ignore.printStackTrace (); }
                                  tmp = null;
                      } catch (DLMExclusionException dee) {
                                  sleep (10 * (k + 1));
                          print ("read lock excluded - trying again");
                              continue;
                      } catch (Exception e)  { e.printStackTrace (); tmp = null; break; }
                    }
                    // Reached when all 100 attempts failed or an unexpected exception occurred;
                    // the pause is about 500 to 1499 ms.
                    if (null == tmp) { 
                      print ("unable to get reader lock - pausing"); 
                          sleep (1000);
                    } else {
                         nullwork (workfile);
                         tmp.release ();
                         if (0 == (i % 100)) { System.gc ();
                                    System.out.println ("free mem: "
                          + Runtime.getRuntime ().freeMemory ());
                         }
                    }
            }
    }

    /**
     * Same acquisition loop as nulltest, but it also reports how long acquisition took and does
     * real reads through work. With locked false no lock is taken and tmp stays null.
     */
    void testx (boolean locked, String name, File lockdir, String workfile, int loops) {
        ILock tmp = null;
            for (int i = 0; i < loops; ++i) {
                    if (locked) {
                        Date start = new Date (), stop; 
                      for (int k = 0; k < 100; ++k) {
                            try {
                                    tmp = LockManager.getReaderLock (lockdir);
                                    break;
                        } catch (DLMNeedsUpdateException e) {
                                    update (workfile);
                          try { LockManager.syncVersion (lockdir);
                          } catch (Exception ignore) { ignore.printStackTrace (); }
                                    tmp = null;
                        } catch (DLMExclusionException dee) {
                                    sleep (10 * (k + 1));
                            print ("read lock excluded - trying again");
                                continue;
                        } catch (Exception e)  { e.printStackTrace (); tmp = null; break; }
                      }
                          if (null == tmp) { 
                        print ("unable to get reader lock - pausing"); 
                            sleep (1000);
                      // Skips work and release for this iteration, because no lock is held.
                      continue;
                          } 
                          stop = new Date ();
                          print ("reader got lock " + i + " " + (stop.getTime () - start.getTime ()));
                    }
                         work (workfile);
                         if (locked) { 
                                tmp.release ();
                          } 
                         if (0 == (i % 100)) { System.gc ();
                                    System.out.println ("free mem: "
                          + Runtime.getRuntime ().freeMemory ());
                         }
            }
    }

    /**
     * In locked mode this retries until a lock arrives. A stale lock only resyncs the version and
     * does not refresh value, while an exclusion or any other exception ends this thread's test.
     */
    void test (boolean locked, String name, File lockdir, String workfile, int n) {
            ILock tmp = null;
        Poisson p = new Poisson (25);
        System.out.println ("lock-test: " + lockdir.getPath () + " loops:" + n);
        long avg = 0; long adj = 0; long tot = 0;
        for (int i = 0; i < n; ++i) {
            Date start = new Date ();
            if (locked) {
                do {
                        try {
                                tmp = LockManager.getReaderLock (lockdir);
                    } catch (DLMNeedsUpdateException e) {
                                print ("needs update");
                      try { LockManager.syncVersion (lockdir);
                      } catch (Exception ignore) { ignore.printStackTrace (); }
                                tmp = null;
                    } catch (DLMExclusionException dee) {
                            print ("read lock excluded - bailing");
                                return;
                    } catch (Exception e)  { e.printStackTrace (); return; }
                } while (null == tmp);
            }
            if (locked) { 
                tmp.release ();
            } 
            // The average that follows weights each new round trip equally with all earlier ones
            // combined: avg 10 followed by a 30 ms trip gives 20, and integer division truncates.
            Date stop = new Date ();
            // running average of the lock round trip time
            avg = (avg + (stop.getTime () - start.getTime ())) / 2;
            // Prints on iteration 0 and every 100th after it.
            if (0 == ( i % 100)) {
                System.gc ();
                System.out.println ("avg: " + avg);
            }
            // Draws a Poisson value with mean 25, which sleep turns into a pause of roughly half
            // to one and a half times that value.
            sleep (p.nextPoisson ());
        }
    }

    /**
     * Positional arguments are name, lock directory, loop count and thread count. Parsing stops at
     * the first missing or malformed one, and the fields assigned before it keep their new values.
     * For example, with args "a /x" the name becomes a and lockdir /x, but workfile stays
     * "/var/tmp/locks.tst" because it is assigned only after loops parses.
     */
    public static void main (String args []) {
            String name = "tst";
        File lockdir = new File (LOCK_DIR);
        String workfile = LOCK_DIR + "." + name;
        int loops = 10000;
            int threads = 2;
        try {
            name = args [0];
            lockdir = new File (args [1]);
            loops = Integer.parseInt (args [2]);
                    workfile = args [1] + "." + name;
                    threads = Integer.parseInt (args [3]);
        } catch (Exception e) { }
        if (!lockdir.exists ()) {
            System.out.println (lockdir + " does not exist - bailing out");
            return;
        }
            // Every thread shares the same lockdir and workfile and runs with locking on.
            reader readers [] = new reader [threads];
            try {
                for (int i = 0; i < threads; ++i) {
                        readers [i] = new reader (true, name, lockdir, workfile, loops);
                        readers [i].start ();
                }
                // Waits for every thread to finish before main returns.
                for (int i = 0; i < threads; ++i) {
                        readers [i].join ();
                }
            } catch (Exception e) {
                e.printStackTrace ();
            }
    }
}
