package com.dralavik.sql.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

///////////////////////////////////////////////////////////////////////////////
//
// DataRecordEnum
//
///////////////////////////////////////////////////////////////////////////////

public class DataRecordEnum implements Enumeration
{
	/**
	 * Enumerates records pulled from the reader one batch at a time through the context string. A
	 * new batch is fetched only when the current one is used up.
	 */
	private static final boolean DEBUG = CfgProperty.DEBUG; 

	private String ctx;
	private IDataRecordEnumReader drReader;
	private int batchSize = CfgProperty.BATCH_SIZE;
	private int cursor = 0;               // to be used with object array
	private int total = 0;                // number of total records read
	private int count = 0;                // number of elements in object array
	/**
	 * Fetching stops after the first batch shorter than batchSize. A batch of exactly batchSize
	 * always causes one more fetch, which may return nothing.
	 */
	private boolean tryAgain = true;      // whether another batch may be fetched
	private Object[] objectArr;           // the objects to be returned

	/**
	 * Preferred constructor.  Will return data in batches of the 
	 * default size.
	 * <p>
	 * The default size is taken from the system property
	 * <code>sql.batch.size</code>.
	 *
	 * @param	ctx			context parameter returned by prepareGetDataRecords
	 * @param	drReader	IDataRecordEnumReader to be used to get data records
	 */
	public DataRecordEnum(String ctx
				, IDataRecordEnumReader drReader) 
	{
		// 0 selects CfgProperty.BATCH_SIZE.
		this(ctx, drReader, 0);
	}
	
	/**
	 * Alternate constructor.  Will return data in batches of the 
	 * default size unless the batchSize parameter is greater than zero, 
	 * in which case that batchSize will be used.
	 *  
	 * @param	ctx			context parameter returned by prepareGetDataRecords
	 * @param	drReader	IDataRecordEnumReader to be used to get data records
	 * @param	batchSize	batch size to be used ( if > 0 )
	 *						otherwise use the default size
	 */  
	public DataRecordEnum(String ctx, IDataRecordEnumReader drReader
							, int batchSize)
	{
		this.ctx = ctx;
		this.drReader = drReader;
		// This must match the reader's own batch size. If the reader returns 50 per batch and this
		// is 100, enumeration ends after the first 50.
		if (batchSize > 0)
			this.batchSize = batchSize;
		
		if (DEBUG)
			System.out.println("DataRecordEnum.ctx=" + ctx);
	}

	/**
	 * Tell if the enumeration contains more elements.
	 */
	public boolean hasMoreElements() {
		
		//try getting more data
		getMoreData();
			
		// This may fetch, so reader failures surface here as RuntimeException.
		if (count > cursor) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the next element of the enumeration. Calls to this
	 * method will enumerate each element in the
	 * previously retrieved object array
	 * 
	 * @return	returns the next element from the enumeration 
	 * @exception	NoSuchElementException -	if no more elements exist.
	 */
	public Object nextElement() throws NoSuchElementException {
					
		//try getting more data
		getMoreData();

		if (count > cursor) {
			//if more, return next element and update cursor position
			return objectArr[cursor++];
		} else {
			throw new NoSuchElementException();
		}
	}
	
	//calling private method to get data in batch
	private void getMoreData() {
		//if necessary and possible, try getting more data
		if ((tryAgain) && (count == cursor)) {
		
			try {
				// The reader must return a non-null array. A null array fails on length and
				// arrives wrapped in a RuntimeException.
				objectArr = drReader.getDataRecordsNextBatch(ctx);
				if (DEBUG)
				{
					System.out.println("DataRecordEnum.getMoreData ->");
					for (int i = 0; i < objectArr.length; i++)
						System.out.println("\t" + objectArr[i]);
				}
				count = objectArr.length;
				if (count < batchSize){
					//number of records returned less than batch size means no more record to be returned
					tryAgain = false;	
				}
				cursor = 0;
				total += count;
			}
			catch (Exception ex) {
				if (DEBUG)
					ex.printStackTrace();
				// Enumeration methods cannot throw checked exceptions, so the failure is wrapped.
				// tryAgain stays true, so the next call retries the fetch.
				throw new RuntimeException(ex);
			}
		}
	}

} // DataRecordEnum
