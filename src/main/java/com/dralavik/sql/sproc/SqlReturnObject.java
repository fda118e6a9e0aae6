package com.dralavik.sql.sproc;

/** Holds the return values from a stored procedure containing outputs, 
 * inputs/outputs and return cursors
*/

public class SqlReturnObject {
	
	/** The output and input/output values of the procedure */
	public SqlParamObject[] outputs;

	/** The result set of the procedure */
	public SqlParamObject[][] cursor_results;

}
