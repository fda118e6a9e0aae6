/*
 * Joins several SQLStatement templates with union and an optional final order by, and binds every
 * member's where-clause parameters to one PreparedStatement.
 */
package com.dralavik.jndi.aai.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UnionSQLStatement
{
    public UnionSQLStatement( SQLStatement[] sql )
    {
        this.sql = sql;
    }

    public void setOrderBy( String str )
    {
        orderby = str;
    }

    public String getTemplate()
    {
        StringBuffer buffer = new StringBuffer( 256 );
        for (int i = 0; i < sql.length; i++)
        {
            buffer.append( sql[i].getTemplate() );
            // The separator goes only between members, so three statements give two unions.
            if (i < sql.length - 1) buffer.append( " union " );
        }
        if (orderby != null)
            buffer.append( UnionSQLStatement.ORDER_BY ).append( orderby );
        return buffer.toString();
    }
    
    public PreparedStatement populate(PreparedStatement stmt) throws SQLException, Exception
    {
        // JDBC indexes start at 1; the index runs through the where clauses in array order,
        // matching their markers' order in getTemplate(), so clauses with 2 and 3 parameters take
        // 1-2 and 3-5.
        int parmIndex = 1;
        
        for (int i = 0; i < sql.length; i++)
        {
            // Statements without a where clause contribute no parameters.
            WhereClause2 where = sql[i].getWhereClause();
            if (where != null)
                parmIndex = where.populate( stmt, parmIndex );
        }
        return stmt;
    }


    private String orderby = null;
    private SQLStatement[] sql = null;
    private static final String ORDER_BY = " order by ";
}
