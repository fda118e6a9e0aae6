/*
 * Builds an XML document from JDBC rows as text in a shared StringBuffer and hands it out through
 * the java.io.Reader interface. Subclasses create the buffer and call the tag helpers in nesting
 * order: header, doc, view, rows with their columns, then meta-view and the closing tags. They
 * then drain the buffer in chunks with copyInternalBufferToExternalBuffer. Each non-empty column
 * becomes an element named after its label, with a type attribute and its value in CDATA.
 */
package com.dralavik.fs.xmlquery.datasource.db.reader;

import java.io.Reader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import org.xml.sax.ContentHandler;

public abstract class AbstractReader extends Reader {

	protected ContentHandler contentHandler = null;
	/**
	 * Pending output not yet handed to the caller; it stays null until a subclass assigns it, so
	 * every append helper needs that done first.
	 */
	protected StringBuffer buffer = null;
	/**
	 * True only when the system property com.dralavik.fs.xmlquery.debug is "true"; it gates
	 * console logging and the query-text comment in meta-view.
	 */
	protected static final boolean DEBUG =
		Boolean.getBoolean("com.dralavik.fs.xmlquery.debug");
	protected static final String XML_HEADER =
		"<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>" + "\n";
	protected static final String RIGHT_TAG = ">";
	protected static final String LEFT_TAG = "<";
	protected static final String LEFT_END_TAG = "</";
	protected static final String START_ROW = LEFT_TAG + "row" + RIGHT_TAG;
	protected static final String END_ROW =
		LEFT_END_TAG + "row" + RIGHT_TAG + "\n";
	protected static final String START_VIEW = LEFT_TAG + "view" + RIGHT_TAG;
	protected static final String END_VIEW =
		LEFT_END_TAG + "view" + RIGHT_TAG + "\n";
	protected static final String START_DOC = LEFT_TAG + "doc" + RIGHT_TAG;
	protected static final String END_DOC =
		LEFT_END_TAG + "doc" + RIGHT_TAG + "\n";
	protected static final String NAME = " name=\"";
	protected static final String EQ = "=";
	protected static final String SPACE = " ";
	protected static final String DBL_QTE = "\"";
	protected static final String TYPE = " type=\"";
	protected static final String START_DOC_META_DATA =
		LEFT_TAG + "meta-view" + RIGHT_TAG;
	protected static final String END_DOC_META_DATA =
		LEFT_END_TAG + "meta-view" + RIGHT_TAG + "\n";
	protected static final String START_EXEC_TIME = "<!-- elapsed time = ";
	protected static final String END_EXEC_TIME = " ms -->" + "\n";
	protected static final String START_QUERY_STR = "<!-- query = ";
	protected static final String END_QUERY_STR = " -->" + "\n";
	protected static final String START_CDATA = "<![CDATA[";
	protected static final String END_CDATA = "]]>";

	public AbstractReader() {
		super();
	}

	/**
	 * Hook for subclasses to append their own elements inside meta-view, called after its opening
	 * tag and before the query and timing comments.
	 */
	protected abstract void addDocMetaDataTags() throws Exception;

	protected void addXMLHeader() {
		buffer.append(XML_HEADER);
	}

	protected void print(String out) {
		if (DEBUG)
			System.out.println(getClass().getName() + " " + out);
	}

	protected void print(Throwable e) {
		if (DEBUG)
			e.printStackTrace();
	}

	/**
	 * Returns epoch milliseconds for DATE, TIME and TIMESTAMP columns, chosen by JDBC type code;
	 * -1 covers both SQL NULL and non-temporal columns, and for those processColumn falls back to
	 * getString.
	 */
	private long getTime(ResultSet resultSet, ResultSetMetaData resultSetMetaData, int i)
		throws SQLException {

		Date d = null;
		int type = resultSetMetaData.getColumnType(i);

		if (type == Types.DATE) {

			d = resultSet.getDate(i);

			if (d == null) {

				return -1;
			}

			return d.getTime();

		} else if (type == Types.TIME) {

			d = resultSet.getTime(i);

			if (d == null) {

				return -1;
			}

			return d.getTime();

		} else if (type == Types.TIMESTAMP) {

			d = resultSet.getTimestamp(i);

			if (d == null) {

				return -1;
			}

			return d.getTime();

		} else {

			return -1;
		}
	}

	/**
	 * Appends one column as an element, or nothing when the value is NULL or empty. Example: label
	 * "Order Date" with type name "date" gives an order-date element with type="java.sql.Date" and
	 * the millisecond value in CDATA; a type name unknown to SQLTypeMap yields type="undefined".
	 */
	protected void processColumn(
		ResultSetMetaData metaData,
		ResultSet resultSet,
		int i)
		throws SQLException {

		long time = getTime(resultSet, metaData, i);
		String value = null;

		if (time == -1) {

			value = resultSet.getString(i);

		} else {

			value = new String(Long.toString(time));
		}

		
		if (value == null) {
			value = "";
		}
		
		String columnName = metaData.getColumnLabel(i);
		if (columnName == null)
			throw new NullPointerException("Column Name is null");

		if (value.length() == 0) {

			print(
				"The column, "
					+ columnName
					+ " contains no data and will NOT be included in the doc");

		} else {

			columnName = columnName.toLowerCase();
			columnName = removeSpaces(columnName);

			String type =
				SQLTypeMap.getJavaType(metaData.getColumnTypeName(i));

			if (type == null) {

				type = "undefined";
			}
			buffer.append(LEFT_TAG);
			buffer.append(columnName);
			buffer.append(TYPE);
			buffer.append(type);
			buffer.append('"');
			buffer.append(RIGHT_TAG);
			addData(value);
			buffer.append(LEFT_END_TAG);
			buffer.append(columnName);
			buffer.append(RIGHT_TAG);
		}
	}
	
	/**
	 * Example: "a]]>b" is written as "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b".
	 */
	protected void addData(String data) {
		buffer.append(START_CDATA);
		// Split any "]]>" so the value cannot close the CDATA section early
		buffer.append(data == null ? null : data.replace("]]>", "]]]]><![CDATA[>"));
		buffer.append(END_CDATA);
	}

	private String removeSpaces(String s) {

		String columnName = null;
		columnName = s;
		if (s.indexOf(" ") > 0) {

			columnName = s.replace(' ', '-');
		}
		return columnName;
	}

	/**
	 * Moves up to len chars from the front of the buffer into externalBuffer at off and deletes
	 * them, so the next call resumes where this one stopped. Example: with 2500 pending chars and
	 * len 1024, it copies 1024 and leaves 1476; with 300 pending, it copies all 300.
	 */
	protected int copyInternalBufferToExternalBuffer(
		char[] externalBuffer,
		int off,
		int len) {

		char[] tmpBuffer = buffer.toString().toCharArray();

		if (tmpBuffer.length < len) {
			len = tmpBuffer.length;
		}

		System.arraycopy(tmpBuffer, 0, externalBuffer, off, len);
		buffer.delete(0, len);
		return len;
	}

	/**
	 * Writes the trailing meta-view block. The query text appears as an XML comment only in debug
	 * mode, while the elapsed milliseconds are always written.
	 */
	protected void addDocMetaData(String queryString, long startTime, long endTime)
		throws Exception {
		buffer.append(START_DOC_META_DATA);
		addDocMetaDataTags();
		if (DEBUG) {
			addQueryStringMetaData(queryString);
		}
		addExecutionTime(startTime, endTime);
		buffer.append(END_DOC_META_DATA);
	}

	protected void addExecutionTime(long startTime, long endTime) {
		buffer.append(START_EXEC_TIME);
		String elapsedTime =
			Long.toString(endTime - startTime);
		buffer.append(elapsedTime);
		buffer.append(END_EXEC_TIME);
	}

	protected void addQueryStringMetaData(String queryString) {
		buffer.append(START_QUERY_STR);
		buffer.append(queryString);
		buffer.append(END_QUERY_STR);
	}

	protected void addDocumentTag(boolean start) {

		if (start) {

			buffer.append(START_DOC);

		} else {

			buffer.append(END_DOC);
		}
	}

	protected void addRowTag(boolean start) {

		if (start) {

			buffer.append(START_ROW);

		} else {

			buffer.append(END_ROW);
		}
	}

	protected void addTableTag(boolean start) {

		if (start) {

			buffer.append(START_VIEW);

		} else {

			buffer.append(END_VIEW);
		}
	}
}
