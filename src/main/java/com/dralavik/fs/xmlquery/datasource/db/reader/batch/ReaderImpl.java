/*
 * Streams one query's result set as an XML document through read, pulling rows lazily. The
 * constructor runs the query and seeds the buffer with the header and the opening doc and view
 * tags. Each read refills an empty buffer with rows; once no rows remain, it appends the closing
 * tags and meta-view and marks the stream finished. close hands cleanup to the query object.
 */
package com.dralavik.fs.xmlquery.datasource.db.reader.batch;

import com.dralavik.fs.xmlquery.datasource.db.IQueryExec;
import com.dralavik.fs.xmlquery.datasource.db.reader.AbstractReader;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ReaderImpl extends AbstractReader {
	
	private IQueryExec query = null;
	protected long startTime = -1;
	protected long endTime = -1;
	private ResultSet resultSet = null;
	private ResultSetMetaData metaData = null;
	/**
	 * Set once the closing tags are queued; read returns -1 only after this is set and the buffer
	 * has drained.
	 */
	private boolean allDoneReading = false;
	
	

	public ReaderImpl(IQueryExec query) throws Exception {
		super();
		if (query == null)
			throw new IllegalArgumentException("query is null");		
		this.query = query;
		executeQuery();
	}
	
	private void executeQuery() throws Exception {
		try {
			this.buffer = new StringBuffer(1000);
			this.startTime = System.currentTimeMillis();
			this.resultSet = query.getResultSet();
			if (this.resultSet == null) {
				throw new Exception("ResultSet is null.");	
			}
			this.metaData = this.resultSet.getMetaData();
			addXMLHeader();
			addDocumentTag(true);
			addTableTag(true);
			
		} catch (Exception e) {
			print(e);
			throw e;
		}
	}

	private void print(String s, StringBuffer stringBuffer) {
		if (DEBUG)
			print(s + " " + stringBuffer.toString());
	}

	public int read(char[] buf, int off, int len) throws IOException {
		
		if(buf == null) {
			
			throw new NullPointerException();
			
		} else if ((off < 0) || (off > buf.length ) ||
						(len  < 0)  || ((off + len) > buf.length) ||
						((off + len) < 0)) {
			
			throw new IndexOutOfBoundsException();
		}
		
		
		if (len == 0) {
			
			
			return -1;
		}
				
		try {
			
			if (allDoneReading && buffer.length() == 0) {
				
				return -1;
			}
			
			print("buffer 1 ", this.buffer);
			
			if (buffer.length() == 0) {
				
				fillBuffer(len);
				
				// An empty buffer after filling means no rows were left. The endTime taken here
				// includes time the caller spent consuming earlier chunks.
				if (this.buffer.length() == 0) {	
					
					allDoneReading = true;
					
					this.endTime = System.currentTimeMillis();
					addTableTag(false);
					addDocMetaData(query.getQueryString(), this.startTime, this.endTime);
					addDocumentTag(false);
					
				}
			} 
			
			if (buffer.length() > 0) {
				
				return copyInternalBufferToExternalBuffer(buf, off, len);
				
			} else {
				
				print("Length = " + String.valueOf(this.buffer.length()));
				return -1;
			}
			
		} catch (Exception e) {
			
			print(e);
			throw new IOException(e.getMessage());	
		}
	}
	
	/**
	 * Appends whole rows until the buffer exceeds len or the rows run out, so one read may queue
	 * more than it returns. Example: with len 1024 and 200-char rows, it stops after six rows
	 * (1200 chars); read returns 1024, and the other 176 come out on the next read.
	 */
	private void fillBuffer(int len) throws SQLException {
		
		while (this.resultSet.next()) {
		
			addRowTag(true);
			
			for (int i = 0; i < metaData.getColumnCount(); i++) {
				
				processColumn(metaData, resultSet, (i + 1));
			}
			
			addRowTag(false);
			
			
			if (buffer.length() > len){
				
				return;
			}
		}
	}

	protected void addDocMetaDataTags() throws Exception {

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
