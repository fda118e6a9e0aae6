package com.dralavik.util;

import javax.transaction.RollbackException;

public interface IFileTransaction {
    /**
     * Call before commit; on false the caller is expected to roll back.
     */
    public boolean canCommit();

    /**
     * This can be invoked when canCommit is true else the caller has to handle rollback scenario
     *
     * @exception RollbackException
     */
    public void commit() throws RollbackException;

    public void rollback();

}
