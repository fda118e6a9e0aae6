package com.dralavik.util;

import java.io.File;

/**
 * File path helpers.
 */
public class FileUtil {

  private FileUtil() {
      super();
  }

  /**
  * @desc normalize the given file path string to end with a file separator
  *
  * @param path : a string contains a file path to normalize
  *
  * @return the normalized file path string
  */
  public static String normalizePath (String path) {
     // Null or blank paths are returned unchanged. On Unix "/tmp" becomes "/tmp/".
     if (path != null && path.trim().length() >= 1) {
        if (path.endsWith(File.separator)) {
           return path;
        }
        return path + File.separator;
     }
     return path;
  }

  /**
   * @param sPathName the output directory to check
   * @return string of error messages, empty if the path is a writable directory
   * @throws Exception
   */
  public static String isValidPath(final String sPathName) throws Exception {
    String sRc = "";
    try {
      if (sPathName == null || sPathName.trim().length() < 1) {
        sRc = "The output path is not valid.  Output paths that contain "
            + "only white space or are null are not allowed.";
      }
      else {
        File fPathName = new File(sPathName);
        // A path that does not exist is also reported as not a directory. Only the first failing
        // check is reported.
        if (!fPathName.isDirectory()) {
          sRc = "The output path, " + sPathName + ", is not a directory. ";
        }
        else if (!fPathName.canWrite()) {
          sRc = "The task does not have write access to the output directory, "
              + sPathName + " , and cannot generate the file.";
        }
      }
    }
    catch (Exception e) {
        throw e;
    }

    return sRc;
  }
}
