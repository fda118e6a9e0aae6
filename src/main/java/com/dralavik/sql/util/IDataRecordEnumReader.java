/*
 * Contract for batched reads: prepareGetDataRecords returns a context string, which
 * getDataRecordsNextBatch then takes to return successive batches of records.
 */
package com.dralavik.sql.util;

import java.io.Serializable;

///////////////////////////////////////////////////////////////////////////////
//
// IDataRecordEnumReader
//
///////////////////////////////////////////////////////////////////////////////

public interface IDataRecordEnumReader
{
	public String prepareGetDataRecords(Serializable dataRecordCritAttributes, int systemSize) throws Exception;

	public Object[] getDataRecordsNextBatch(String ctx) throws Exception;

} // IDataRecordEnumReader
