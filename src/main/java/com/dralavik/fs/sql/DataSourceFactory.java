package com.dralavik.fs.sql;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Looks up DataSources through one InitialContext that all callers share.
 */
public class DataSourceFactory {

	private static InitialContext initialContext;

	/**
	 * The JNDI reference name of the DataSource resource in the component environment.
	 */
	public static final String DATA_SOURCE_REF_NAME = "java:comp/env/jdbc/DataSource";

	public DataSourceFactory() {}

	/**
	 * @param logicalDataSourceRef
	 * @return the requested reference to logicalDataSource.
	 * @throws CreateException
	 */
    public static DataSource newDataSource(String logicalDataSourceRef) throws CreateException {
    	// A null name is rejected. An unbound name returns null, because naming failures are
    	// ignored here.
    	if (logicalDataSourceRef == null) {
    		throw new IllegalArgumentException("The data source logical name is null");
    	}
        return getDataSource(logicalDataSourceRef, true);
    }
    /**
     * @return the data source reference
     */
    public static DataSource newDataSource() throws CreateException {
		// Tries these sources in order: the component reference, the DataSource.name system
		// property, the fixed pool name, and finally the component reference again with naming
		// errors reported as CreateException.
		DataSource ds = null;
    	/* grab the data source from either the context or the alternate hardcoded name */
    	ds = getDataSource(DATA_SOURCE_REF_NAME, true);
    	if (ds == null) {
    		/* try to call upon "DataSource.name" property */
    		String jndiName = System.getProperty("DataSource.name");
    		if (jndiName != null) {
    			ds = getDataSource(jndiName, true);
    		}
    	}
    	if (ds == null) {
    		/* fall back to the hardcoded pool name */
    		ds = getDataSource("edx.logger.databasePool", true) ;
    	}
    	if (ds == null) {
    		/* last try, this time reporting a naming failure */
    		ds = getDataSource(DATA_SOURCE_REF_NAME, false) ;
    	}
        return ds;
    }
    /**
     * Cleanup.
     */
    public static void cleanup() {
    	/* nothing to clean up */
    }
    /**
     * @param logicalDataSourceRef
     * @param ignoreNamingException
     * @return data source.
     * @throws CreateException
     */
    private static DataSource getDataSource(String logicalDataSourceRef, boolean ignoreNamingException) throws CreateException {
    	// Any non-naming failure, including a failed cast to DataSource, becomes a CreateException
    	// regardless of the flag.
    	DataSource ds = null;
        try {
        	Context env = getInitialContext();
            ds = (DataSource)env.lookup(logicalDataSourceRef);
        } catch (NamingException e) {
        	if (ignoreNamingException == false) {
        		throw new CreateException(e.toString());
        	}
        } catch (Exception e) {
            throw new CreateException(e.toString());
        }
        return ds;
    }
    /**
     * @return the initial context.
     * @throws NamingException
     */
	private static Context getInitialContext() throws NamingException {
		// Checked twice so the context is created only once. The lock is the DataSourceFactory
		// Class object, resolved by name on first use.
		if ( initialContext == null ) {
			synchronized( dataSourceFactoryClass == null ? (dataSourceFactoryClass = classForName("com.dralavik.fs.sql.DataSourceFactory")) : dataSourceFactoryClass ) {
				if ( initialContext == null ) {
					initialContext = new InitialContext();
				}
			}
		}
		return initialContext;
	}
	static Class dataSourceFactoryClass;

	/**
	 * The name passed in is this class's own, so a miss is reported as an error rather than a
	 * checked exception.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
