package com.dralavik.fs.xmlquery.datasource;

import com.dralavik.fs.xmlquery.datasource.db.DataReaderFactory;
import com.dralavik.fs.xmlquery.definitionresolver.SimpleDOM;

/**
 * This class acts as a factory for the IDataReaderFactory interface.
 * All clients must create an instance of a data reader factory using this
 * class. 
 */
public class CreateDataReaderFactory  {

	/**
	 * Boolean.getBoolean is true only when the system property is the string "true", ignoring
	 * case. It is read once, when the class loads.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("com.dralavik.fs.xmlquery.debug");
	private static final String DATA_SOURCE_TYPE = "data_source_type";
	private static final String SQL = "SQL";

	/**
	 * Use this method to create a reader factory.
	 * Returns null if the data source type is not SQL.
	 */
	public static IDataReaderFactory create( SimpleDOM qryXmlDOMDecorator ) throws Exception {


		DataReaderFactory factory = null;

		// The match is exact and case-sensitive. Any other type returns null, so callers must
		// check the result.
		if( qryXmlDOMDecorator.getTagValue(DATA_SOURCE_TYPE).equals(SQL) )
			factory = new DataReaderFactory();

		return factory;
	}

	private static void print(String o) {
		if (DEBUG) {
			System.out.println(o);
		}
	}

}
