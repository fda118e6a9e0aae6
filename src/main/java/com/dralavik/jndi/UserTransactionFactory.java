/*
 * Declares one factory call that builds a UserTransaction for a given JDBC Connection.
 */
package com.dralavik.jndi;

import java.sql.Connection;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public interface UserTransactionFactory
{
    public UserTransaction newUserTransaction(Connection conn) throws SystemException;
}
