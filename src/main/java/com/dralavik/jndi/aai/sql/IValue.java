package com.dralavik.jndi.aai.sql;

/**
 * Wrapper for value objects. All search type values must implement this
 * interface.
 */
public interface IValue
{
    public boolean hasWildCard();

    public boolean isNull();

    public Object get();

    public boolean hasOnlyWildCard();

    /**
     * False when the value binds no parameter, so populate leaves the index unchanged.
     */
    public boolean hasValueForPreparedStatement();

}
