package com.dralavik.jndi;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * This implementation of <font color="#993300">javax.transaction.UserTransaction</font> is implemented over a <font color="#993300">java.sql.Connection</font> object.
 * <b>Note:</b> Not implementing transaction timeout is a problem.
 * <p> There is no support for use of <font color="#993300">Connection.setAutoCommit</font> prior to using a transaction.
 */
class PoorManTransaction
    implements UserTransaction
{

    /**
     * One instance per thread, bound to a single connection. nesting counts begin calls not yet
     * matched by commit or rollback. autoCommit holds the connection's setting, restored when the
     * outermost level ends.
     */
    private final Connection  conn;
    private boolean        autoCommit;
    private int             nesting;
    private int             status;


    /**
     * Returns the <font color="#993300">UserTransaction</font> bound to
     * the current thread for the connection, creating one if needed.
     * 
     * @param conn Connection
     * @return The thread's UserTransaction
     * @throws IllegalArgumentException If the connection is null
     * @throws SystemException If a transaction on another connection is in progress
     */
    public static synchronized UserTransaction instance( Connection conn )
        throws IllegalArgumentException, SystemException
    {
        PoorManTransaction tran;

        // A thread keeps its instance while the connection is unchanged. A different connection
        // replaces the instance only when no transaction is open, e.g. after a failed commit left
        // STATUS_UNKNOWN with nesting 0.
        if ( conn == null )
            throw new IllegalArgumentException();
        else if ( tls.get() == null )
            tls.set( new PoorManTransaction( conn ) );
            
        tran = (PoorManTransaction) tls.get();
        if ( conn != tran.conn ) {
            /* different connection, only allowed when no transaction is in progress. */
            if ( tran.status == Status.STATUS_NO_TRANSACTION || tran.status == Status.STATUS_UNKNOWN ) {
                if ( tran.nesting != 0 )
                    throw new SystemException();
                tls.set( tran = new PoorManTransaction( conn ) );
            } else
                throw new SystemException();
        }
        return tran;
    }

    
    private PoorManTransaction( Connection conn )
    {
        this.conn = conn;
        this.nesting = 0;
        this.status = Status.STATUS_NO_TRANSACTION;
    }


    /**
     * A nested begin only increments nesting, and only the outermost begin disables auto-commit.
     * E.g. begin, begin, commit, commit commits the connection once, at the second commit.
     */
    public synchronized void begin()
            throws NotSupportedException, SystemException
    {
        switch ( status ) {
        case Status.STATUS_ACTIVE:
            /* nested ok. in this case, begin==commit at the end. */
            break;

        case Status.STATUS_NO_TRANSACTION:
            /* we're ok to start */
            if ( nesting != 0 )
                throw new IllegalStateException();
            break;

        // MARKED_ROLLBACK and UNKNOWN reject begin. An UNKNOWN instance stays unusable until
        // instance replaces it for another connection.
        default:
            throw new IllegalStateException( status + "" );
        }

        if ( nesting++ == 0 ) {
            try {
                autoCommit = conn.getAutoCommit();
                conn.setAutoCommit( false );
                status = Status.STATUS_ACTIVE;
            } catch ( SQLException except ) {
                // Reset so a failed outermost begin leaves no open transaction behind.
                nesting = 0;
                status = Status.STATUS_NO_TRANSACTION;
                throw new SystemException( except.toString() );
            }
        }
    }


    public synchronized void commit()
            throws RollbackException, IllegalStateException, SystemException
    {
        switch ( status ) {
        case Status.STATUS_MARKED_ROLLBACK:
            // Committing a rollback-only transaction rolls back one nesting level instead, then
            // reports RollbackException.
            rollback();
            throw new RollbackException();

        // Inner commits only decrement nesting. The connection is committed and auto-commit
        // restored at the outermost commit.
        case Status.STATUS_ACTIVE:
            /* we're ok to do commit */
            if ( --nesting == 0 ) {
                try {
                    conn.commit();
                    conn.setAutoCommit( autoCommit );
                    status = Status.STATUS_NO_TRANSACTION;
                } catch ( SQLException except ) {
                    // On failure nesting is already 0 and the status is UNKNOWN, so begin, commit
                    // and rollback all throw IllegalStateException afterwards.
                    status = Status.STATUS_UNKNOWN;
                    throw new SystemException( except.toString() );
                }
            }
            break;

        default:
            throw new IllegalStateException( status + "" );
        }
    }


    public synchronized void rollback()
            throws IllegalStateException, SecurityException, SystemException
    {
        switch ( status ) {
        case Status.STATUS_MARKED_ROLLBACK:
        case Status.STATUS_ACTIVE:
            /* we're ok to do rollback */
            if ( nesting == 0 )
                throw new IllegalStateException();
            // Rolling back a nested level only decrements nesting and leaves the status as it was.
            // The database rollback happens at the outermost level.
            if ( --nesting == 0 ) {
                try {
                    conn.rollback();
                    conn.setAutoCommit( autoCommit );
                    status = Status.STATUS_NO_TRANSACTION;
                } catch ( SQLException except ) {
                    status = Status.STATUS_UNKNOWN;
                    throw new SystemException( except.toString() );
                }
            }
            break;

        default:
            throw new IllegalStateException( status + "" );

        }
    }


    public synchronized void setRollbackOnly()
            throws IllegalStateException, SystemException
    {
        switch ( status ) {
        case Status.STATUS_ACTIVE:
            /* we're ok to mark rollback only*/
            status = Status.STATUS_MARKED_ROLLBACK;
            break;

        default:
            throw new IllegalStateException( status + "" );
        }
    }


    public int getStatus()
    {
        return status;
    }


    public void setTransactionTimeout( int timeout )
        throws SystemException
    {
        throw new SystemException("Not Supported");
    }

    
    /**
     * Each thread sees only the instance it set through instance.
     */
    private static ThreadLocal tls = new ThreadLocal();

}
