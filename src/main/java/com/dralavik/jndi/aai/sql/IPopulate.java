package com.dralavik.jndi.aai.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Used for populating parameterized queries.
 */
public interface IPopulate
{
    /**
     * Populates the given prepared statement with parameters.
     * @param parmIndex - Start position in the list.
     * @return The next starting position.
     */
    public int populate( PreparedStatement stmt, int parmIndex )
            throws SQLException;
}
