package com.dralavik.fs.xmlquery.datasource.db.reader.page;

/**
 * The page of a query's result a client asks for (1 = first page), and
 * whether the reader should count the rows of the whole result.
 */
public class PageRequest {

	private int pageNum;
	private boolean countRows;

	public PageRequest(int pageNum, boolean countRows) {
		this.pageNum = pageNum;
		this.countRows = countRows;
	}

	public int getPageNum() {
		return pageNum;
	}

	public boolean isCountRows() {
		return countRows;
	}
}
