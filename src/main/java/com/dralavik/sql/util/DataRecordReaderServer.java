package com.dralavik.sql.util;

import com.dralavik.fs.sql.DataSourceFactory;

import java.io.Serializable;
import java.rmi.server.UID;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.sql.DataSource;

////////////////////////////////////////////////////////////////////////////////
//
// DataRecordReaderServer
//
////////////////////////////////////////////////////////////////////////////////
public class DataRecordReaderServer
{
	/**
	 * Holds an open connection, statement and result set between fetch calls. The instance is
	 * registered in a static table under a context string.
	 */
	private static final boolean DEBUG = CfgProperty.DEBUG;

	private IDataRecordReader drReader = null;
	private DataSource ds = null;
	private Connection conn = null;
	private Statement stmt = null;
	private ResultSet rset = null;
	private int batchSize = CfgProperty.BATCH_SIZE;
	private ArrayList dataRecordList = new ArrayList();

	/**
	 * Shared by all instances. Entries are removed only by cleanup, so a context that is never
	 * read to a short batch keeps its connection open.
	 */
	private static Hashtable drReaderTable = new Hashtable();

	///////////////////////////////////////////////////////////////////////////////////
	//
	// DataRecordReaderServer constructor
	//
	// Pre-Condition: drReader is not null
	// Post-Condition: instance initialized
	//
	////////////////////////////////////////////////////////////////////////////////////

	public DataRecordReaderServer(IDataRecordReader drReader) throws Exception
	{
		// 0 selects CfgProperty.BATCH_SIZE.
		this(drReader, 0);
	}
	
	/**
	 * Constructor to create a DataRecordReaderServer instance for retrieving rows of
	 * data in batches 
	 * 
	 * @param drReader The reader used to prepare, execute and fetch the records
	 * @param batchSize The batch size.  If greater than zero, this parameter overrides
	 *					the value of the system property sql.batch.size
	 */

	public DataRecordReaderServer(IDataRecordReader drReader, int batchSize) throws Exception
	{
		if (drReader == null)
			throw new Exception("IDataRecordReader must not be null");
		
		this.drReader = drReader;		
		if (batchSize > 0)
			this.batchSize = batchSize;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// prepare
	//
	// Pre-Condition: all instance variables are okay
	// Post-Condition: a context string is returned
	//
	////////////////////////////////////////////////////////////////////////////////

	public String prepare() throws Exception
	{
		try
		{
			// Each prepare opens a fresh connection, which this instance owns until cleanup.
			ds = DataSourceFactory.newDataSource();
			conn = ds.getConnection();
			stmt = drReader.prepareSqlStatement(conn);
			rset = drReader.executeSqlStatement(stmt);

			// The context is registered only after the statement has executed, so a failed prepare
			// leaves no entry.
			String ctx = new UID().toString();
			drReaderTable.put(ctx, this);

			return ctx;
		}
		catch (Exception exc)
		{
			if (DEBUG)
			{
				System.out.println("\n" + this + " -> error");
				exc.printStackTrace();
			}

			// Releases whatever was opened before the failure.
			cleanup();
			throw exc;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// Fetcher.run
	//
	// Pre-Condition: rset is instantiated
	// Post-Condition: up to batchSize data records are added to dataRecordList
	//
	////////////////////////////////////////////////////////////////////////////////

	private class Fetcher 
	{
		/**
		 * Runs on the caller's thread. Any failure is rethrown as RuntimeException, which fetch
		 * catches.
		 */
		public void run() 
		{	
			if (rset == null)
				return;
				
			try
			{
				// The loop tests i < batchSize before rset.next(). Otherwise a full batch would
				// advance past one row without reading it, and that row would be lost.
				Serializable dataRecord;
				
				// First, iterate through the batch.
	
				for (int i = 0; i < batchSize && rset.next(); ++i)
				{	
					dataRecord = drReader.fetchCurrentRecord(rset);
					if (DEBUG)
						System.out.println("\n" + this + ".Fetcher.run() -> " + dataRecord);
					dataRecordList.add(dataRecord);
				}
			}
			catch(Throwable th)
			{
				// Pass any throws by this stage on to the caller.
				throw new RuntimeException(th);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// fetch
	//
	// Pre-Conditon: dataRecordList should be instantiated
	// Post-Condition: a batch of data records is returned, cleanup occurs if fewer
	//                 than batchSize records were returned
	//
	////////////////////////////////////////////////////////////////////////////////

	public Serializable[] fetch() throws Exception
	{
		// After cleanup rset is null, so any further fetch returns an empty array.
		if (rset == null)
			return (new Serializable[0]);

		Serializable[] dataRecords = null;
		
		try
		{
			new Fetcher().run();

			if (DEBUG)
				System.out.println("\n" + this + ".fetch() -> dataRecordList is \n" + dataRecordList);

			dataRecords = getDataRecordsFromList();
			// A short batch means the result set is exhausted, so resources and the context entry
			// are released now. After a batch of exactly batchSize, the next fetch reads 0 rows,
			// cleans up and returns an empty array.
			if (dataRecords.length < batchSize)
				cleanup();
		}
		catch (Exception exc)
		{
			if (DEBUG)
			{
				System.out.println("\n" + this + ".fetch() -> error");
				exc.printStackTrace();
			}

			cleanup();
			throw exc;
		}

		if (dataRecords == null)
			dataRecords = new Serializable[0];
	
		return dataRecords;
	}

	///////////////////////////////////////////////////////////////////////////////////
	//
	// fetchByContext
	//
	// Pre-Condition: context string must be valid
	// Post-Condition: the next batch of data records of that context is returned
	//
	///////////////////////////////////////////////////////////////////////////////////

	public static Serializable[] fetchByContext(String ctx) throws Exception
	{
		// An unknown or already cleaned-up context returns an empty array, the same as end of
		// data.
		DataRecordReaderServer drReaderServer = (DataRecordReaderServer) drReaderTable.get(ctx);

		if (drReaderServer == null)
			return (new Serializable[0]);
		else
			return drReaderServer.fetch();
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// cleanup
	//
	// Pre-Condition: all objects are instantiated
	// Post-Condition: resources are released and freed
	//
	////////////////////////////////////////////////////////////////////////////////

	public void cleanup()
	{
		// Closes the result set, then the statement, then the connection. Close failures are
		// ignored and every field is nulled, so cleanup can run more than once.
		if (rset != null)
		{
			try { rset.close(); }
			catch (Exception exc) {}
			finally { rset = null; }
		}

		if (stmt != null)
		{
			try { stmt.close(); }
			catch (Exception exc) {}
			finally { stmt = null; }
		}

		if (conn != null)
		{
			try { conn.close(); }
			catch (Exception exc) {}
			finally { conn = null; }
		}

		// Removes whichever context maps to this instance.
		drReaderTable.values().remove(this);

		if (DEBUG)
			System.out.println("" + this + ".cleanup()");
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// getDataRecordsFromList
	//
	// Pre-Condition: dataRecordList is populated
	// Post-Condition: populate data records arrays and data records list gets cleared
	//
	////////////////////////////////////////////////////////////////////////////////

	private Serializable[] getDataRecordsFromList()
	{
		// The list is emptied, so each fetch returns only the rows read in that call.
		int dataRecordsListSize = dataRecordList.size();
		Serializable[] dataRecords = new Serializable[dataRecordsListSize];

		Iterator it = dataRecordList.iterator();

		for (int i = 0; i < dataRecordsListSize && it.hasNext(); i++)
		{
			dataRecords[i] = (Serializable) it.next();
			it.remove();
		}

		return dataRecords;
	}

} // DataRecordReaderServer
