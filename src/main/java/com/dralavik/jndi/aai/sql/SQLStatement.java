/*
 * Builds query text from a fixed base string, an optional where clause and an optional order by,
 * appended in that order; UnionSQLStatement joins several of these.
 */
package com.dralavik.jndi.aai.sql;

public class SQLStatement
{
    public SQLStatement( String template )
    {
        if (template == null)
            throw new IllegalArgumentException( "sql is null." );
        this.sql = template;
    }

    public void setWhereClause( WhereClause2 where )
    {
        this.where = where;
    }

    public WhereClause2 getWhereClause()
    {
        return this.where;
    }

    public void setOrderBy( String str )
    {
        orderby = str;
    }
    
    public String getTemplate()
    {
        StringBuffer buffer = new StringBuffer( 256  );
        buffer.append( this.sql );
        // No separator is added because the where template starts with its own ' where ' or ' and
        // '; an empty clause adds nothing.
        if (where != null) buffer.append( where.getTemplate() );
        if (orderby != null)
            buffer.append( SQLStatement.ORDER_BY ).append( orderby );
        return buffer.toString();
    }


    private String orderby = null;
    private WhereClause2 where = null;
    private String sql = null;
    private static final String ORDER_BY = " order by ";
}
