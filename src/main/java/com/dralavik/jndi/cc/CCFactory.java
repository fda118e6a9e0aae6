package com.dralavik.jndi.cc;

import com.dralavik.jndi.DataSourceFactory2;
import com.dralavik.jndi.UserTransactionFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

//--------------------------------------------------------------------------
public class CCFactory extends DataSourceFactory2 {
    //--------------------------------------------------------------------------
    /**
     * <p>Create the CCDataSource object based on the JNDI environment
     * properties</p>
     *
     * <p>This factory relies on the JNDI environment properties parameter to
     * have a ORGANIZATION attribute.</p>
     *
     * <p>The ORGANIZATION attributes is used to identify (uniquely)
     * the organization that it belongs to.</p>
     */
    protected Context getInitialContext(Hashtable props,
                                        DataSource ds,
                                        UserTransactionFactory utFactory)
            throws NamingException {
        // Each context gets a fresh CCName parser. A ConfigurationException is thrown when props
        // has no ORGANIZATION entry or the SQL strings cannot be loaded from the data source.
        return new CCDirContext(props, ds, utFactory, new CCName());
    }
    //--------------------------------------------------------------------------
}
