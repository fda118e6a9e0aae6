/*
 * Stand-in for the EJB container's home of the PWC data manager bean (the PWC scheduler server is not
 * rebuilt here). Bound in the naming under com.dralavik.pwc.PWCDataManagerHome; create() gives a data
 * manager over the database tables pwc_job, pwc_schedule and pwc_job_instance.
 */
package com.dralavik.pwc;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

public class PWCDataManagerHome implements EJBHome
{
    public PWCDataManagerHome()
    {
    }

    public IPWCDataManager create() throws CreateException, RemoteException
    {
        return new PWCDataManagerBean(this);
    }

    public EJBMetaData getEJBMetaData()
    {
        final EJBHome home = this;
        return new EJBMetaData()
        {
            public EJBHome getEJBHome() { return home; }
            public Class getHomeInterfaceClass() { return PWCDataManagerHome.class; }
            public Class getRemoteInterfaceClass() { return IPWCDataManager.class; }
            public Class getPrimaryKeyClass() { return null; }
            public boolean isSession() { return true; }
            public boolean isStatelessSession() { return true; }
        };
    }

    public HomeHandle getHomeHandle()
    {
        final EJBHome home = this;
        return new HomeHandle()
        {
            public EJBHome getEJBHome() { return home; }
        };
    }

    public void remove(Handle handle) throws RemoteException, RemoveException
    {
        handle.getEJBObject().remove();
    }

    public void remove(Object primaryKey) throws RemoveException
    {
        throw new RemoveException("a session bean has no primary key");
    }
}
