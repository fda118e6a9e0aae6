package com.dralavik.pwc;

import com.dralavik.ejb.Factory;

import javax.ejb.EJBHome;

/**
 * Creates PWC data managers from the home bound in the naming.
 */
public final class IPWCDataManagerFactory
{
    /** The naming name of the data manager's home. */
    public static final String HOME_NAME =
        System.getProperty("com.dralavik.pwc.home", "com.dralavik.pwc.PWCDataManagerHome");

    private IPWCDataManagerFactory()
    {
    }

    public static IPWCDataManager create() throws Exception
    {
        EJBHome home = Factory.getEJBHome(HOME_NAME, EJBHome.class);
        // every session home has a no-argument create()
        return (IPWCDataManager) home.getClass().getMethod("create", new Class[0]).invoke(home, new Object[0]);
    }
}
