package com.dralavik.fs.xmlquery.datasource.db;

/**
 * This interface should be implemented by any class that wishes to act
 * as a bridge between a query definition and the database.
 */
public interface IQueryAssembler {

	/**
	 * This method is used to gain access to the Parameter's that have
	 * been instantiated by the query definition document.
	 * If the returned array is null, then the user must assume that the
	 * variable has not been populated, or has no tags contained in the Query definition document.
	 * Otherwise the Parameter will contain user value, and user query definition attributes
	 */
	public Parameter[] getAllParameters();

	/**
	 * This method will build the query string based off of the
	 * contents of the template parsed into memory.
	 *
	 * @return String representing the built query string.
	 * 		   note that this query string will contain the required '?' representing the bind variables.
	 */
	public String getQueryString();

}
