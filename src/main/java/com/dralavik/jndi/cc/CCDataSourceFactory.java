package com.dralavik.jndi.cc;

import com.dralavik.jndi.DataSourceFactory;
import com.dralavik.jndi.UserTransactionFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class CCDataSourceFactory extends DataSourceFactory {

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
    protected Context getInitialContext(Hashtable env, DataSource ds,
                                        UserTransactionFactory factory)
            throws NamingException {
        // Each context gets its own CCName parser. Construction fails with ConfigurationException
        // when the environment has no ORGANIZATION entry.
        return new CCDirContext(env, ds, factory, new CCName());
    }
}
