/*
 * Streams one page of a JDBC result set as XML through the Reader interface. The constructor
 * positions the cursor, counts all rows if asked, and writes the opening tags into the shared
 * buffer. Each read fills the buffer with up to a page of row tags and copies it out. When no rows
 * remain, read appends the closing table tag, the meta data and the closing document tag once,
 * then returns -1; close releases the query.
 */
package com.dralavik.fs.xmlquery.datasource.db.reader.page;

import com.dralavik.fs.xmlquery.datasource.db.IQueryExec;
import com.dralavik.fs.xmlquery.datasource.db.PageTagSet;
import com.dralavik.fs.xmlquery.datasource.db.reader.AbstractReader;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Reads one page of a query's result as XML: the rows of the requested
 * page, then meta data naming the page, its page set and the row count.
 */
public class ReaderImpl extends AbstractReader {

	private IQueryExec query = null;
	private PageRequest request = null;
	private int rowsPerPage;
	private int pageSet;
	/**
	 * Stays -1 unless the request asks for a count, and total-rows is written only when it has
	 * changed.
	 */
	private int totalRows = -1;
	/**
	 * Counts rows across all read calls, so the page limit holds however many reads it takes.
	 */
	private int rowsRead = 0;
	protected long startTime = -1;
	protected long endTime = -1;
	private ResultSet resultSet = null;
	private ResultSetMetaData metaData = null;
	private boolean allDoneReading = false;

	public ReaderImpl(PageRequest request, IQueryExec query, PageTagSet pageTags) throws Exception {
		super();
		if (request == null || query == null || pageTags == null)
			throw new IllegalArgumentException("page request, query or paging tag is null");
		this.request = request;
		this.query = query;
		this.rowsPerPage = pageTags.getRowsPerPage();
		this.pageSet = pageTags.getPageSet();
		this.buffer = new StringBuffer(1000);
		this.startTime = System.currentTimeMillis();
		this.resultSet = query.getResultSet();
		if (this.resultSet == null) {
			throw new Exception("ResultSet is null.");
		}
		this.metaData = this.resultSet.getMetaData();
		if (request.isCountRows()) {
			// Counting moves the cursor to the last row, so it must come before the page is
			// positioned below; an empty result counts 0.
			totalRows = resultSet.last() ? resultSet.getRow() : 0;
		}
		// position before the first row of the page
		int skip = (request.getPageNum() - 1) * rowsPerPage;
		if (skip == 0) {
			resultSet.beforeFirst();
		} else {
			// E.g. page 3 with 20 rows per page skips 40: absolute(40) puts the cursor on row 40,
			// so the first next() yields row 41.
			resultSet.absolute(skip);
		}
		addXMLHeader();
		addDocumentTag(true);
		addTableTag(true);
	}

	public int read(char[] buf, int off, int len) throws IOException {
		if (buf == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (len < 0) || ((off + len) > buf.length)) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		try {
			// allDoneReading keeps the closing tags and meta data from being appended twice when
			// read is called again after the end.
			if (buffer.length() == 0 && !allDoneReading) {
				fillBuffer(len);
				if (buffer.length() == 0) {
					allDoneReading = true;
					this.endTime = System.currentTimeMillis();
					addTableTag(false);
					addDocMetaData(query.getQueryString(), this.startTime, this.endTime);
					addDocumentTag(false);
				}
			}
			if (buffer.length() > 0) {
				return copyInternalBufferToExternalBuffer(buf, off, len);
			}
			return -1;
		} catch (Exception e) {
			print(e);
			throw new IOException(e.getMessage());
		}
	}

	private void fillBuffer(int len) throws SQLException {
		while (rowsRead < rowsPerPage && resultSet.next()) {
			rowsRead++;
			addRowTag(true);
			for (int i = 0; i < metaData.getColumnCount(); i++) {
				processColumn(metaData, resultSet, (i + 1));
			}
			addRowTag(false);
			// Stops early once the buffer holds more than the caller asked for, leaving the rest
			// of the page to later reads.
			if (buffer.length() > len) {
				return;
			}
		}
	}

	protected void addDocMetaDataTags() throws Exception {
		int page = request.getPageNum();
		// Pages are grouped into sets of pageSet; e.g. page 7 with sets of 5 gives first 6 and
		// last 10.
		int firstOfSet = ((page - 1) / pageSet) * pageSet + 1;
		buffer.append("<page number=\"" + page + "\" rows=\"" + rowsRead
			+ "\" rows_per_page=\"" + rowsPerPage + "\"/>\n");
		buffer.append("<page-set first=\"" + firstOfSet + "\" last=\""
			+ (firstOfSet + pageSet - 1) + "\"/>\n");
		if (totalRows != -1) {
			buffer.append("<total-rows>" + totalRows + "</total-rows>\n");
		}
	}

	public void close() throws IOException {
		try {
			this.query.cleanUp();
		} catch (Exception e) {
			print(e);
			throw new IOException(e.getMessage());
		}
	}
}
