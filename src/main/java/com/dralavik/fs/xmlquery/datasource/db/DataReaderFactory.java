package com.dralavik.fs.xmlquery.datasource.db;

import com.dralavik.fs.xmlquery.ITableResolver;
import com.dralavik.fs.xmlquery.datasource.IDataReaderFactory;
import com.dralavik.fs.xmlquery.datasource.db.reader.page.PageRequest;
import com.dralavik.fs.xmlquery.datasource.db.reader.page.ReaderImpl;
import com.dralavik.fs.xmlquery.definitionresolver.SimpleDOM;

import java.io.Reader;
import java.util.Map;

/**
 * This class is the SQL implementation of IDataReaderFactory. This is the class that will
 * ultimately instantiate the actual reader object. 
 */
public class DataReaderFactory implements IDataReaderFactory {

	private static final boolean DEBUG = Boolean.getBoolean("com.dralavik.fs.xmlquery.debug");

	/**
	 * This method will create and return a Reader object to the clients. The reader
	 * will contain a chunk of data that falls on a specified page.
	 * @param qryXmlDOMDecorator - the simple dom decorator
	 * @param queryName - the name of the query that you wish to execute
	 * @param parmHashMap - a hashmap containing all the parameters. The hashmap keys must be
	 * 						the parameter names taken from the query XML document.
	 * @return Reader - call the .read(...) method in the reader to extract data
	 * 			        from the Reader object.
	 */
	public Reader createReader(SimpleDOM qryXmlDOMDecorator,
							   String queryName,
							   Map parmHashMap,
							   int pageNum,
							   ITableResolver resolver ) throws Exception {

		// check our arguments
		if(qryXmlDOMDecorator==null)
			throw new IllegalArgumentException("SimpleDOM is null");
		if(queryName==null)
			throw new IllegalArgumentException("Query Name is null");
		if(parmHashMap==null)
			throw new IllegalArgumentException("Parm HashMap is null");
		// Pages are numbered from 1. All arguments are checked before any connection is opened,
		// because QueryExecImpl connects in its constructor.
		if(pageNum<1)
			throw new IllegalArgumentException("The page number is less than 1.");

		try {

			// Fails if no query element carries this name or its tags are malformed.
			QueryTagSet qryTagSet = new QueryTagSet(qryXmlDOMDecorator, queryName);

			// Use the 'QueryAssembler' to match names to values
			QueryAssembler qryAssembler = new QueryAssembler(resolver, qryTagSet, parmHashMap);
			// The connection is opened and the statement prepared here. The statement itself runs
			// later, in getResultSet.
			QueryExecImpl qryExecImpl = new QueryExecImpl(qryAssembler);

			// Paging attributes are read only by the getters, so a missing or bad 'paging' tag
			// surfaces when they are called, not here.
			PageTagSet pTagSet = new PageTagSet(qryXmlDOMDecorator);
			PageRequest pRequest = new PageRequest(pageNum, true);
			ReaderImpl readerImpl = new ReaderImpl(pRequest, qryExecImpl, pTagSet);
			return readerImpl;

		} catch(Exception e) {
			// The same exception is rethrown unchanged. The stack trace is printed only in debug
			// mode.
			print(e);
			throw e;
		}
	}


	/**
	 * This method will create and return a Reader object to the clients.
	 * The reader will contain the full resultset from a query.
	 * @param qryXmlDOMDecorator - the simple dom decorator
	 * @param queryName - the name of the query that you wish to execute
	 * @param parmHashMap - a hashmap containing all the parameters. The hashmap keys must be
	 * 						the parameter names taken from the query XML document.
	 * @return Reader - call the .read(...) method in the reader to extract data
	 * 			        from the Reader object.
	 */
	public Reader createReader(SimpleDOM qryXmlDOMDecorator,
							   String queryName,
							   Map parmHashMap,
							   ITableResolver resolver ) throws Exception {

		// check our arguments
		if(qryXmlDOMDecorator==null)
			throw new IllegalArgumentException("SimpleDOM is null");
		if(queryName==null)
			throw new IllegalArgumentException("Query Name is null");
		if(parmHashMap==null)
			throw new IllegalArgumentException("Parm HashMap is null");

		// Unlike the paged variant, no page number is taken and the batch reader wraps the full
		// result.
		try {

			QueryTagSet qryTagSet = new QueryTagSet(qryXmlDOMDecorator, queryName);

			// Use the 'QueryAssembler' to match names to values
			QueryAssembler qryAssembler = new QueryAssembler(resolver, qryTagSet, parmHashMap);
			QueryExecImpl qryExecImpl = new QueryExecImpl(qryAssembler);

			com.dralavik.fs.xmlquery.datasource.db.reader.batch.ReaderImpl readerImpl =
					new com.dralavik.fs.xmlquery.datasource.db.reader.batch.ReaderImpl(qryExecImpl);
			return readerImpl;

		} catch(Exception e) {
			print(e);
			throw e;
		}
	}


	private static void print(Throwable t) {

		if(DEBUG) {
			t.printStackTrace();
		}
	}


}
