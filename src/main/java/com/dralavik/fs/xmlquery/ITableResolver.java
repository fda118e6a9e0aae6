package com.dralavik.fs.xmlquery;

/**
 * Query passes a null resolver when the caller gives none.
 */
public interface ITableResolver {

	/**
	 * returned table name should be not-null
	 */
	public String resolveTableName(String name, String owner, String lob) throws Exception;

}
