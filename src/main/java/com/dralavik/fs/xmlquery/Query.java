package com.dralavik.fs.xmlquery;

import com.dralavik.fs.xmlquery.datasource.CreateDataReaderFactory;
import com.dralavik.fs.xmlquery.definitionresolver.DefinitionResolverFactory;
import com.dralavik.fs.xmlquery.definitionresolver.SimpleDOM;

import java.io.Reader;
import java.util.Map;

/**
 * This entry point class is used to read the query definition from the specified reader
 * then parse it and execute it with the provided query parameters.
 * The returned reader is ready to read the result of the query.
 */
public class Query
{
    /**
     * a debugging flag, when this flag is set to true the class writes debugging info
     */
	private static final boolean DEBUG = Boolean.getBoolean("com.dralavik.fs.xmlquery.debug");
    
    // not instantiable
    private Query()
    {
    }
    
    /**
     * this method create and return a reader that can be used to read the result set resulting from the 
     * xml query specified in the definition reader
     * @param definitionReader the xml reader that contain the query definition
     * @param queryName the name of the query as specified in the XML definition
     * @param params the values of the params in the query
     * @return Reader
     * @throws QueryException
     */
    public static Reader getReader(Reader definitionReader, String queryName, Map params, ITableResolver tblResolver)
        throws QueryException
    {
        // These checks sit outside the try, so bad arguments surface as IllegalArgumentException
        // rather than QueryException.
        if (definitionReader == null)
            throw new IllegalArgumentException("Query Definition Reader is null.");
            
        if (queryName == null)
            throw new IllegalArgumentException("Query Name is null.");
            
        if (params == null)
            throw new IllegalArgumentException("The parameter map is null.");
            
        // Any failure, checked or unchecked, becomes a QueryException carrying only the message.
        // The stack trace is printed only in debug mode.
        try {
			SimpleDOM definition = DefinitionResolverFactory.createQuery(definitionReader);
			// The factory picks the reader implementation from the parsed definition, and the same
			// definition is then handed to createReader.
			return CreateDataReaderFactory.create(definition).createReader(definition, queryName, params, tblResolver);
		} catch (Exception e) {
			print(e);
			throw new QueryException(e.getMessage());
        }
    }
    
    /**
     * this method create and return a reader that can be used to read the result set resulting from the 
     * xml query specified in the definition reader
     * @param definitionReader the xml reader that contain the query definition
     * @param queryName the name of the query as specified in the XML definition
     * @param params the values of the params in the query
     * @return Reader
     * @throws QueryException
     */
    public static Reader getReader(Reader definitionReader, String queryName, Map params, int pageNumber)
    	throws QueryException {
	    
	    // Paged query with no table resolver.
	    return getReader(definitionReader,queryName,params,pageNumber,null);
	}
	    
    /**
     * this method create and return a reader that can be used to read the result set resulting from the 
     * xml query specified in the definition reader
     * @param definitionReader the xml reader that contain the query definition
     * @param queryName the name of the query as specified in the XML definition
     * @param params the values of the params in the query
     * @return Reader
     * @throws QueryException
     */
    public static Reader getReader(Reader definitionReader, String queryName, Map params, int pageNumber, ITableResolver tblResolver)
        throws QueryException
    {
        if (definitionReader == null)
            throw new IllegalArgumentException("Query Definition Reader is null.");
            
        if (queryName == null)
            throw new IllegalArgumentException("Query Name is null.");
            
        if (params == null)
            throw new IllegalArgumentException("The parameter map is null.");
            
        // Page numbers start at 1; zero or negative values are rejected before any parsing
        // happens.
        if(pageNumber < 1)
        	throw new IllegalArgumentException("The page number is less than 1.");
            
        try {
			SimpleDOM definition = DefinitionResolverFactory.createQuery(definitionReader);
			return CreateDataReaderFactory.create(definition).createReader(definition, queryName, params, pageNumber, tblResolver);
		} catch (Exception e) {
			print(e);
			throw new QueryException(e.getMessage());
        }
    }
    
    /**
     * this method create and return a reader that can be used to read the result set resulting from the 
     * xml query specified in the definition reader
     * @param definitionReader the xml reader that contain the query definition
     * @param queryName the name of the query as specified in the XML definition
     * @param params the values of the params in the query
     * @return Reader
     * @throws QueryException
     */
    public static Reader getReader(Reader definitionReader, String queryName, Map params)
        throws QueryException
    {
    	// Runs unpaged with no table resolver; the cast makes the chosen overload explicit.
    	return getReader(definitionReader,queryName,params,(ITableResolver)null);
    }
    
    
    private static void print(String s)
    {
        // Debug output is on only when the system property com.dralavik.fs.xmlquery.debug equals
        // "true", ignoring case. The property is read once at class load.
        if (DEBUG)
            System.out.println(s);
    }
    
    private static void print(Throwable t)
    {
        if (DEBUG)
            t.printStackTrace();
    }

}
