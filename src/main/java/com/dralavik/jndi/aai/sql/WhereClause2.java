/*
 * Builds a where fragment and, in step, the ordered list of entries that bind its '?' markers. The
 * first add call of any kind writes ' where ', or ' and ' when continuing an existing where, and
 * each condition appends its text and queues its values or a nested WhereClause2. populate() walks
 * that list in insertion order, so list order must follow marker order, and entries must implement
 * IPopulate since populate() casts each one. Conditions are not joined automatically: callers
 * insert addAnd(), addOr() and parentheses between them.
 */
package com.dralavik.jndi.aai.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WhereClause2 implements IPopulate
{
    public WhereClause2(boolean appendToExistingWhere, HashMap alt,
            String defaultAliasPrefix)
    {
        if (defaultAliasPrefix == null)
            throw new IllegalArgumentException( "defaultAliasPrefix is null." );
        this.appendToExistingWhere = appendToExistingWhere;
        // A missing alias map is replaced by a shared empty map, so lookups need no null check.
        if (alt != null) this.alias = alt;
        else this.alias = EMPTY_MAP;
        this.defaultAliasPrefix = defaultAliasPrefix;
        // An empty prefix turns off qualification; prefix 't' turns 'name' into 't.name'.
        hasDefaultAlias = defaultAliasPrefix.length() != 0;
    }


    public WhereClause2(boolean appendToExistingWhere,
            String defaultAliasPrefix)
    {
        this( appendToExistingWhere, null, defaultAliasPrefix );
    }

    public String getTemplate()
    {
        if (buffer.length() == 0) return "";
        return buffer.toString();
    }


    public boolean hasConditions()
    {
        // Counts queued entries, not text, so parentheses or connectors alone do not count.
        return list.size() > 0;
    }

    public void addCondition(String columnName, IValue value)
    {
        if (columnName == null)
            throw new IllegalArgumentException( "name is null." );
        if (value == null)
            throw new IllegalArgumentException( "value is null." );

        addWherePrefix();
        buffer.append( resolveAlias(columnName) );

        // A null value gives 'col is null', '*' gives 'col is not null', 'ab*' gives 'col like ?
        // ESCAPE ...', anything else 'col = ?'.
        if (value.isNull())
        {
            buffer.append( IS_NULL );
        }
        else if ( (value.hasWildCard()) && (! value.hasOnlyWildCard()) ) 
        {
            buffer.append( LIKE_QUESTION );
        }
        else if (value.hasOnlyWildCard())
        {
            buffer.append( SPACE ).append( IS_NOT_NULL );
        }
        else
            buffer.append( SPACE ).append( EQUALS ).append( Q_MARK );

        // Queued even without a marker; Value.populate skips null and lone-wildcard values,
        // keeping indexes aligned.
        list.add( value );
    }

    private String resolveAlias(String columnName)
    {
        String prefix = (String) alias.get( columnName );
        // A mapped name replaces the column entirely and skips the default prefix, so a mapping of
        // id to x.cust_id gives 'x.cust_id' while unmapped columns get the default prefix.
        if (prefix != null) columnName = prefix;
        if (hasDefaultAlias && prefix == null)
            columnName = new StringBuffer().append( defaultAliasPrefix )
                    .append( "." ).append( columnName ).toString();
        return columnName;
    }


    public void addInCondition(String columnName, IValue[] values)
    {
        if (columnName == null)
            throw new IllegalArgumentException( "name is null." );
        if (values == null)
            throw new IllegalArgumentException( "values is null." );

        addWherePrefix();
        buffer.append( resolveAlias(columnName) );
        buffer.append( " in (" );
        for (int i = 0; i < values.length; i++)
        {
            // Null and lone-wildcard entries become literal null with no marker, so [a, null, b]
            // gives 'in (?,null,?)'.
            if (values[i].isNull() || values[i].hasOnlyWildCard())
                buffer.append( "null" );
            else
                buffer.append( "?" );
            if (i < values.length - 1) buffer.append( "," );
        }
        buffer.append( ")" );
        addToList( values );
    }

    public void addNotExists(String subSelectStatement,
            WhereClause2 whereClause)
    {
        if (subSelectStatement == null)
            throw new IllegalArgumentException( "selectStmt is null." );
        if (whereClause == null)
            throw new IllegalArgumentException( "whereClause is null." );

        addWherePrefix();
        buffer.append( "not exists ( " );
        // The nested template is copied now while the nested clause itself is queued, so its
        // conditions must be complete before this call for text and bound parameters to match.
        buffer.append( subSelectStatement ).append( " " ).append(
                whereClause.getTemplate() ).append( " )" );
        list.add( whereClause );
    }

    private void addToList(IValue[] values)
    {
        for (int i = 0; i < values.length; i++)
            list.add( values[i] );
    }

    public void addBetweenCondition(String columnName, IValue[] values)
    {
        if (columnName == null)
            throw new IllegalArgumentException( "name is null." );
        if (values == null)
            throw new IllegalArgumentException( "values is null." );
        if (values.length < 1 || values.length > 2)
            throw new IllegalArgumentException();

        addWherePrefix();
        // Both markers are bound from values in array order, low bound first.
        buffer.append( resolveAlias(columnName) ).append( " between ? and ?" );

        addToList( values );
    }

    private void addWherePrefix()
    {
        // Every add method calls this first, so the prefix is written once, ahead of whatever
        // comes first.
        if (prefixAdded) return;

        if (appendToExistingWhere)
            buffer.append( AND );
        else
            buffer.append( WHERE );

        prefixAdded = true;
    }

    public void addAnd()
    {
        addWherePrefix();
        buffer.append( AND );
    }

    public void addLeftParen()
    {
        addWherePrefix();
        buffer.append( " ( " );
    }

    public void addRightParen()
    {
        addWherePrefix();
        buffer.append( " ) " );
    }

    public void addOr()
    {
        addWherePrefix();
        buffer.append( " or " );
    }

    /**
     * @see com.dralavik.jndi.aai.sql.IPopulate#populate(PreparedStatement, int)
     */
    public int populate(PreparedStatement stmt, int parmIndex)
            throws SQLException
    {
        if (stmt == null)
            throw new IllegalArgumentException( "stmt is null." );
        // JDBC parameter indexes start at 1.
        if (parmIndex < 1)
            throw new IllegalArgumentException( "parmIndex less than 0." );
        
        Iterator itor = list.iterator();
        while (itor.hasNext())
        {
            IPopulate val = (IPopulate) itor.next();
            // Each entry returns the next free index; from 1, 'a = ?' and 'b like ?' bind 1 and 2
            // and return 3.
            parmIndex = val.populate( stmt, parmIndex );
        }
        
        return parmIndex;
    }   

    


    private boolean prefixAdded = false;
    private StringBuffer buffer = new StringBuffer( 256 );
    private boolean hasDefaultAlias = false;
    private boolean appendToExistingWhere = false;
    private String defaultAliasPrefix = null;
    private HashMap alias = null;
    private ArrayList list = new ArrayList( 10 );
    
    private final static String WHERE = " where ";
    private final static String OR = " or ";
    private final static String AND = " and ";
    private final static String IS_NULL = " is null";
    private final static String LIKE_QUESTION = " like ? ESCAPE '\\'";
    private final static String SPACE = " ";
    private final static String Q_MARK = " ?";
    private static final String EQUALS = "=";
    private final static String IS_NOT_NULL = "is not null";
    private static final HashMap EMPTY_MAP = new HashMap();
}
