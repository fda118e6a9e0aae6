package com.dralavik.fs.logging.log.flat;

import com.dralavik.fs.logging.log.Log;
import com.dralavik.fs.logging.log.LogException;
import com.dralavik.fs.util.DebugStream;
import com.dralavik.fs.util.NameUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**	
 * Create a flat Log file with a backup file.
 *
 * The LOGFILE, MAXBYTES, BACKUP and LOG_HOME values are looked up with
 * NameUtil first; LOGFILE, MAXBYTES and BACKUP fall back to the
 * com.dralavik.fs.logging.log.flat.LogFile properties, LOG_HOME defaults to ./
 * 
 * To get an instance of this class, use LogFile.getLog().
 *
 * The MAXBYTES value is used to roll-over the current, to the backup log.
 * The filename of the backupLog is in the property file as BACKUP.
 * 
 *  A typical property file might look like: 
 *<pre>     
 *     #LogFile.properties
 *     # Default values 
 *     LOGFILE=./server_based.DLog
 *     MAXBYTES=10000000
 *     BACKUP=./server_based.DLog.BACKUP
 *</pre>
 **/
public class LogFile extends Log
{
	/**
	 * The single shared instance.
	**/
	private static final LogFile lf = new LogFile();

    /**
     * rb loads this bundle during class initialization. If it is missing, loading LogFile fails
     * with ExceptionInInitializerError.
     */
    private static final String LOG_CATALOG = "com.dralavik.fs.logging.log.flat.LogFile";
    private static final String LOGFILE       = "LOGFILE";
    private static final String DEF_LOGHOME   = "./";
    private static final String LOGHOME       = "LOG_HOME";
    private static final long                    DEF_MAXSIZE   = 10000000;
    private static final long                    DEF_MINSIZE   = 1000000;
    private static final String                  MAXBYTES      = "MAXBYTES";
    private static final String                  BACKUP_FILE   = "BACKUP";        

	/**
	 * Default log settings.
	**/
	private static ResourceBundle rb = ResourceBundle.getBundle(LOG_CATALOG);

	/**
	 * The file for the log.
	**/
	private static File f = null;
	/**
	 * raf belongs to the instance while f is static; getLog() hands out the only instance.
	 */
	private RandomAccessFile raf = null;

	/**
	 * The filename used as the log
	**/
	private String filename = null;
	private String backupFilename = null;
	/**
	 * It stays 0 if grabFileInfo() stops at a missing key before parsing, and then any non-empty
	 * file rolls over on each write.
	 */
	private long maxSize = 0;

	public static LogFile getLog()
	{
		return lf;
	}

    /**
     *  The log method actually does the work, it formats or makes the Log record,
     *  and saves the Log record.
     *  This log method is the file IO method to do all the work. 
     * 
     * @param record  -the data to be recorded to the log and to be formated.
     * @throws LogException -if not able to format or if operation has failed.
     */
    public synchronized void log(Serializable record) throws LogException 
    {
			// Every record opens, seeks to the end, writes and closes, so settings are re-read and
			// the file is released between records.
			try
			{
				/**
				* -1. Create the file.
				* -2. Get the current size and expire if it is too large.
				* -3. Put the pointer to the end of the file.
				**/
				openFile();

				// When no file could be opened, the record is dropped without an exception.
				if (raf != null)
				{
					// writeBytes keeps only the low eight bits of each char, so characters above
					// U+00FF are altered.
					raf.writeBytes(format(record));
				}

				closeFile();
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace(DebugStream.debugLog());
				throw new LogException (""+">>> LogException <<<"+"\n"+
											record.toString()+"\n"+
											ioe.toString());
			}
    }

	/**
	 * make the file if it hasn't been; otherwise move on.
	**/
	private void createFile()
	{
		try
		{
			// After closeFile() the descriptor is invalid. Each call therefore reopens the file
			// and re-reads the settings through grabFileInfo().
			if ( (raf != null) && raf.getFD().valid() )
				return;
		}
		catch (IOException e2)
		{
			// Let this fall out and recreate the file.
		}

		grabFileInfo();

		/**
		 * A log file needs a name before it can be opened.
	    **/
		if ((filename == null) || (filename.length() == 0))
		{
			System.out.println("Unable to create the log file without a name.");
			return;
		}

		// Just in case we get all the info but it is invalid, check it.
		f = new File(filename);
		if (f == null)
		{
			System.out.println("Unable to create the log file: " + filename);
			return;
		}

		try
		{
		    // "rw" creates a missing file but not missing parent directories.
		    raf = new RandomAccessFile(f, "rw");
		}
		catch (IOException e)
		{
			raf = null;
			e.printStackTrace(DebugStream.debugLog());
			return;
		}
	}

	private void openFile()
	{
		createFile();

		/**
		 * Nothing more to do if the log could not be opened.
		**/
		if (raf == null)
		{
			return;
		}

		try
		{
			/**
			 * Get the size of the log
			**/
			long offset = raf.length();
			// The size is checked before writing, so the file can pass maxSize by one record. With
			// maxSize 10000000, a 9999990-byte file takes a 50-byte record and rolls over on the
			// next call.
			if(offset > maxSize)
			{
				closeFile();
				backupAndRestart();
				// If the rename failed, raf is still the closed handle. The seek and the following
				// write then fail, and log() throws LogException.
				offset = 0;
			}
			raf.seek(offset);
		}
		catch (IOException e)
		{
			// Keep raf so the following write reports the failure to the caller.
			e.printStackTrace(DebugStream.debugLog());
		}
	}

	private void backupAndRestart()
	{
		try
		{
			/**
			 * If there is an exception log something but don't throw an exception.
			**/
			if (backupFilename != null)
			{
				File file = new File(backupFilename);
				// Only one backup generation is kept, because the old backup is deleted before the
				// rename.
				file.delete();
				if (f.renameTo(new File(backupFilename)) != true)
					System.out.println("Unable to rename");
				else
					createFile();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(DebugStream.debugLog());
		}
	}

	private void closeFile()
	{
		if (raf == null)
		{
			return;
		}
		try
		{
			raf.close();
		}
		catch (IOException e)
		{
			e.printStackTrace(DebugStream.debugLog());
		}
	}

	/**
	 * Releases the log file and the settings.
	**/
	public void finalize()
	{
		// Close the file.
		closeFile();

		// cleanup the references.
		filename = null;
		f = null;
		raf = null;
		rb = null;
	}

	private LogFile()
	{
	}

	private void grabFileInfo()
	{
		/**
		 * Put the file in the first location possible.
		 * 1. $LOG_HOME + /$LOGFILE
		**/
        try
        {
				String logfile;
				// NameUtil values win, and the properties file is only the fallback.
				logfile = NameUtil.lookup(LOGFILE);
				if (logfile == null)
					logfile = rb.getString(LOGFILE);
				filename = makeFilepath(logfile);

				String backupFileString;
				backupFileString = NameUtil.lookup(BACKUP_FILE);
				if (backupFileString == null)
					backupFileString = rb.getString(BACKUP_FILE);
				backupFilename = makeFilepath(backupFileString);
				
				// parsed last: a bad value falls to the default below, with the backup name set
				String maxSizeString;
				maxSizeString = NameUtil.lookup(MAXBYTES);
				if (maxSizeString == null)
					maxSizeString = rb.getString(MAXBYTES);
	            maxSize = Long.parseLong(maxSizeString);
			}
			catch (NumberFormatException nfe)
			{
				// Bad value of the maxBytes.
				maxSize = DEF_MAXSIZE;
			}
            catch( MissingResourceException mre )
            {
                // A missing key stops the lookups that follow, and the fields set before it keep
                // their values.
                mre.printStackTrace( DebugStream.debugLog() );
            }
		}

	private String makeFilepath(String file)
	{
		/**
		 * Build the filepath.
		**/
		StringBuffer filepath = new StringBuffer(255);
		String logHome = NameUtil.lookup(LOGHOME, DEF_LOGHOME);
		filepath.append(logHome);
		// "/var/log" and "app.log" give "/var/log/app.log". The default "./" gets no separator
		// added, and "./" with "./server_based.DLog" gives "././server_based.DLog".
		if (!filepath.toString().endsWith(File.separator) &&
		    !file.startsWith(File.separator) &&
		   !filepath.toString().equals("./"))
			filepath.append(File.separator);
		filepath.append(file);
		return filepath.toString();
	}
}
