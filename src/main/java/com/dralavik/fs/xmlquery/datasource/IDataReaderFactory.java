package com.dralavik.fs.xmlquery.datasource;

import com.dralavik.fs.xmlquery.ITableResolver;
import com.dralavik.fs.xmlquery.definitionresolver.SimpleDOM;

import java.io.Reader;
import java.util.Map;

/**
 * There are two ways to read a query: the whole result, or one page of it. DataReaderFactory, the
 * SQL implementation, accepts a null resolver and then uses table names as written in the query
 * definition. It requires a non-null definition, query name and parameter map.
 */
public interface IDataReaderFactory {

	/**
	 * This method will instantiate the correct reader object depending on the type of the data
	 * source that you will be querying. You also have the option to use an external table resolver.
	 * @param qryXmlDOMDecorator - the simple dom decorator
	 * @param queryName - the name of the query
	 * @param parmHashMap - a map of parameters that must be populated to execute the query
	 * @param resolver that implements the ITableResolver interface that will be used to resolve the table names for the query.
	 * @return a Reader for 1..n objects.
	 */
	public Reader createReader(SimpleDOM qryXmlDOMDecorator,
							   String queryName,
							   Map parmHashMap,
							   ITableResolver resolver ) throws Exception;


	/**
	 * This method will instantiate the correct reader object depending on the type of the data
	 * source that you will be querying. You also have the option to use an external table resolver.
	 *
	 * This method will return a page of data.
	 * @param qryXmlDOMDecorator - the simple dom decorator
	 * @param queryName - the name of the query
	 * @param parmHashMap - a map of parameters that must be populated to execute the query
	 * @param pageNum - An integer >= 1 ... representing a page of requested data.
	 * 									The method will return all the record from queryName that fall
	 * 									on the paged 'pageNum'.
	 * @param resolver that implements the ITableResolver interface that will be used to resolve the table names for the query.
	 * @return a Reader for 1..n objects.
	 */
	public Reader createReader(SimpleDOM qryXmlDOMDecorator,
							   String queryName,
							   Map parmHashMap,
							   int pageNum,
							   ITableResolver resolver ) throws Exception;
}
