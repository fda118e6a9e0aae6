package com.dralavik.util;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility for archiving files.
 *
 */
public class ArchiveUtil {
        

    /**
     * Move file to historical folder for archiving.
     * <p>Files are moved to a folder named [SourcePath]/history_[yyyyMM].</p>
     * @param src File to archive
     * @throws IOException if move fails or the Source File is not a File (i.e. a folder)
     */
    public static void moveToHistory(File src) throws IOException {
        if (! src.isFile()) {
            throw new IOException("Can only move files:" + src);
        }

        String parentDir = src.getParent();
        DateFormat df = new SimpleDateFormat("yyyyMM");
        // The folder name follows the current month, so archived files are grouped by month in a
        // sibling folder of the source.
        String histDirPath = parentDir + File.separator + "history_" + df.format(new Date());
        File histDir = new File(histDirPath);
        if ( ! histDir.exists()) {
            if (! histDir.mkdir()) {
                throw new IOException("Failed to create history dir:" + histDirPath);
            }
        }
        File dst = new File(histDirPath, src.getName());
        // renameTo reports failure only through its return value, so it is turned into an
        // exception here.
        if (! src.renameTo(dst)) {
            throw new IOException("Failed to rename " + src.getPath() + " to " + dst.getPath());
        }
    }
}
