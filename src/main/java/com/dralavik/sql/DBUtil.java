package com.dralavik.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Quiet clean-up of JDBC resources, for finally and catch blocks.
 */
public class DBUtil
{
    /** Closes the statement, if any, ignoring any error. */
    public static void closeStmt(Statement stmt)
    {
        if (stmt != null)
        {
            try
            {
                stmt.close();
            }
            catch (SQLException e)
            {
            }
        }
    }

    /** Closes the result set, if any, ignoring any error. */
    public static void closeResultSet(ResultSet rs)
    {
        if (rs != null)
        {
            try
            {
                rs.close();
            }
            catch (SQLException e)
            {
            }
        }
    }
}
