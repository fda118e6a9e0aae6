/*
 * Callbacks for reading on a supplied connection: build a statement, execute it into a result set,
 * then turn the row under the caller-advanced cursor into one serializable record per call.
 */
package com.dralavik.sql.util;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

///////////////////////////////////////////////////////////////////////////////
//
// IDataRecordReader
//
///////////////////////////////////////////////////////////////////////////////

public interface IDataRecordReader 
{
	public Statement prepareSqlStatement(Connection conn) throws Exception;

	public ResultSet executeSqlStatement(Statement stmt) throws Exception;

	public Serializable fetchCurrentRecord(ResultSet rset) throws Exception;

} // IDataRecordReader
