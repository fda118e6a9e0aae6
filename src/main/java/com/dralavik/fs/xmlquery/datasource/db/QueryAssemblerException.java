package com.dralavik.fs.xmlquery.datasource.db;

/**
 * Thrown when a query definition cannot be assembled or read.
 */
public class QueryAssemblerException extends Exception {

    public QueryAssemblerException() {
        super();
    }
    /**
     * Only the message is kept, so wrapped exceptions lose their cause and stack trace.
     */
    public QueryAssemblerException(String msg ){
        super(msg);
    }

}
