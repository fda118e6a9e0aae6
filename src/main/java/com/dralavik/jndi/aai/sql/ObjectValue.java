/*
 * Wraps any non-null object as a search value that never counts as null or wildcard, so
 * WhereClause2 renders it as an equality test and populate() always binds it through setObject.
 */
package com.dralavik.jndi.aai.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ObjectValue implements IValue, IPopulate
{
    public ObjectValue( Object val )
    {
        // Rejecting null keeps toString() from failing and guarantees there is something to bind.
        if (val == null )
            throw new IllegalArgumentException( "val is null." );
        value = val;
    }

    /**
     * @see com.dralavik.jndi.aai.sql.IValue#hasWildCard()
     */
    public boolean hasWildCard()
    {
        return false;
    }

    /**
     * @see com.dralavik.jndi.aai.sql.IValue#isNull()
     */
    public boolean isNull()
    {
        return false;
    }

    public String toString()
    {
        return value.toString();
    }
    
    /**
     * @see com.dralavik.jndi.aai.sql.IValue#get()
     */
    public Object get()
    {
        return value;
    }


    private Object value = null;

    /**
     * @see com.dralavik.jndi.aai.sql.IValue#hasOnlyWildCard()
     */
    public boolean hasOnlyWildCard()
    {
        return false;
    }

    /**
     * @see com.dralavik.jndi.aai.sql.IValue#hasValueForPreparedStatement()
     */
    public boolean hasValueForPreparedStatement()
    {
        // Always true, so the guard in populate never skips.
        return true;
    }
    
    /**
     * @see com.dralavik.jndi.aai.sql.IPopulate#populate(PreparedStatement, int)
     */
    public int populate( PreparedStatement stmt, int parmIndex )
            throws SQLException
    {
        if (!hasValueForPreparedStatement()) return parmIndex;
        
        // Binds at the given index and returns the next, so index 3 binds parameter 3 and returns
        // 4.
        stmt.setObject( parmIndex++, get() );
        return parmIndex;
    }

}
