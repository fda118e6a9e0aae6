package com.dralavik.fs.xmlquery.datasource.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This interface should be implemented by any class that wishes to serve as
 * the underlying mechanism that will be used to execute the SQL statement.
 */
public interface IQueryExec {

	/**
	 * This method is used to obtain the query results.
	 *
	 * @return ResultSet holding the query results.
	 * @throws SQLException
	 */
	public ResultSet getResultSet() throws SQLException;



	/**
	 * This method will 'clean up' the database connections, resultSets, etc.
	 * Each client will be responsible for calling this method after the result set has been
	 * extracted if desired.
	 */
	public void cleanUp() throws SQLException;

	/**
	 * This method is for informational purposes
	 */
	public String getQueryString();

}
