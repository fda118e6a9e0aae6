/*
 * Supplies UserTransaction objects through PoorManTransaction, which binds one transaction per
 * thread to a connection.
 */
package com.dralavik.jndi;

import java.sql.Connection;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class PoorManTransactionFactory
    implements UserTransactionFactory
{

    public PoorManTransactionFactory()
    {
    }

    public UserTransaction newUserTransaction( Connection connection )
        throws SystemException
    {
        // A null connection throws IllegalArgumentException, and a connection differing from one
        // mid-transaction throws SystemException.
        return PoorManTransaction.instance( connection );
    }
}
