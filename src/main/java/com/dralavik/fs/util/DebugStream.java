/*
 * Hands out a shared PrintStream over System.out, stamping a blank line and the current date
 * before each use.
 */
package com.dralavik.fs.util;

import java.io.PrintStream;
import java.util.Date;

public class DebugStream
{
  private static PrintStream logStream;
  private static final boolean APPEND = true;

   public static PrintStream debugLog()
   {
     // Created on first call; every later call reuses the same stream.
     if (logStream == null) 
        createStream();
     writeTime();
     return logStream;
   }
   
   private static synchronized PrintStream createStream()
   {
       logStream = new PrintStream (System.out);
       return logStream;
   }
   
   private static String writeTime()
   {
      String s = new Date().toString();
      logStream.println("");
      logStream.println(s);
      return s;
   }
   
}
