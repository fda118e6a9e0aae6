package com.dralavik.fs.xmlquery.datasource.db;

import com.dralavik.fs.xmlquery.definitionresolver.SimpleDOM;

/**
 * This class takes the simpleDOM and extracts the information under
 * the tag 'paging'.
 * This class exposes methods to access the attributes of this tag.
 */
public class PageTagSet {


    private SimpleDOM qryDefDec = null;


	/**
	 * Constructor that takes the query definition to read the paging tag from.
	 */
    public PageTagSet(SimpleDOM qryDefDec) {

    	if(qryDefDec==null)
    		throw new IllegalArgumentException("Query Definition Decorator is null");

    	this.qryDefDec = qryDefDec;
    }


    /**
     * This method returns the value of attribute 'rows_per_page' from within the 'paging' tag.
     * @returns int rows_per_page
     */
    public int getRowsPerPage() throws QueryAssemblerException {

    	try {
    		// Parsed again on every call. A missing attribute or non-numeric text becomes
    		// QueryAssemblerException. There is no range check, so zero or negative values pass
    		// through.
    		return Integer.parseInt(qryDefDec.getAttributeValue("paging", "rows_per_page"));
		} catch(Exception e) {
			throw new QueryAssemblerException(e.getMessage());
		}
    }

    /**
     * This method returns the value of attribute 'num_of_pages' from within the 'paging' tag.
     * @returns int num_of_pages
     */
    public int getPageSet() throws QueryAssemblerException {

    	try {
    		// Same rules as getRowsPerPage, read from the 'num_of_pages' attribute.
    		return Integer.parseInt(qryDefDec.getAttributeValue("paging", "num_of_pages"));
    	} catch(Exception e) {
    		throw new QueryAssemblerException(e.getMessage());
    	}

    }


}
