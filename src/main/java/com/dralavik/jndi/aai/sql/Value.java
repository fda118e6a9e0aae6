/*
 * Holds a string search value and decides how it is matched: as null, by equality, as a LIKE
 * pattern or as match-anything. With wildcards enabled, an unescaped '*' makes a pattern;
 * toString() and get() turn '*' into '%', escape literal '%' and '_' in patterns and drop
 * backslash escapes. populate() binds that text unless the value is null or a lone '*', cases
 * WhereClause2 writes without a '?'.
 */
package com.dralavik.jndi.aai.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class Value implements IValue, IPopulate
{
    public Value( String value, boolean wildCards  )
    {
        // The null flag is off, so isNull() stays false even for a null value.
        this( value, wildCards, false );
    }

    public Value( String val, boolean wildCards, boolean isNull )
    {
        value = val;
        isnull = isNull;
        this.wildCards = wildCards; 
    }

    /**
     * @see com.dralavik.jndi.aai.sql.IValue#hasWildCard()
     */
    public boolean hasWildCard()
    {
        if ( !wildCards ) return false;
        
        if ( value == null ) return false;
        
        int index = value.indexOf( '*' );
        if ( index == -1 ) return false;
        
        // Only the character before each '*' is checked: 'a\*b' has no wildcard, 'a\*b*' has one.
        if ( index == 0 ) return true;
        
        while (true)
        {
            // Reached only with an index of at least 1, so this returns true.
            if (value.charAt( index - 1 ) != '\\' ) return index != -1;
            
            index = value.indexOf( '*', index + 1);
            if (index == -1) return false;
        }        
    }

    /**
     * @see com.dralavik.jndi.aai.sql.IValue#isNull()
     */
    public boolean isNull()
    {
        // Both the null value and the flag are required.
        if (value == null && isnull) return true;
        return false;
    }

    /**
     * @see com.dralavik.jndi.aai.sql.IValue#hasValueForPreparedStatement()
     */
    public boolean hasValueForPreparedStatement()
    {
        if (isNull()) return false;
        else if (hasOnlyWildCard()) return false;
        else return true;
    }

    /**
     * @see com.dralavik.jndi.aai.sql.IValue#hasOnlyWildCard()
     */
    public boolean hasOnlyWildCard()
    {
        if ( value == null ) return false;
        // Only a single '*' qualifies; '**' has length 2 and is treated as a pattern instead.
        return value.length() == 1 && hasWildCard();
    }

    
    public String toString()
    {
        return checkForWildCards(value);
    }


    /**
     * Converts '*' to '%'.
     * @param val
     */
    private String checkForWildCards(String val)
    {
        if (!wildCards) return val;
        
        //Test for null or empty string.
        if (val == null) return val;
        else if ( val.length() == 0 ) return val;

        // Capacity is doubled since each character may gain an escape prefix.
        StringBuffer ret = new StringBuffer( val.length() * 2  );
        // Escaping of '%' and '_' only happens in patterns; an equality test compares them
        // literally. For example '10%*' becomes '10\%%'.
        boolean like = hasWildCard();
        char[] chars = val.toCharArray();

        for (int i = 0; i < chars.length; i++)
            switch (chars[i] )
            {
                case ASTERICKS:
                    ret.append( PERCENTAGE );
                    break;
                case PERCENTAGE:
                    if (like) ret.append( ESCAPE );
                    ret.append( PERCENTAGE );
                    break;
                case UNDER_SCORE:
                    if (like) ret.append( ESCAPE );
                    ret.append( UNDER_SCORE );
                    break;
                case ESCAPE:
                    // A backslash copies the next character verbatim and skips it, so 'a\*' yields
                    // 'a*'; a trailing backslash is kept.
                    if (i < chars.length - 1)
                    {
                        ++i;
                        ret.append( chars[i] );
                    }
                    else
                        ret.append( ESCAPE );
                    break; 
                default:
                    ret.append( chars[i] );
            }

        return ret.toString();
    }

    /**
     * @see com.dralavik.jndi.aai.sql.IValue#get()
     */
    public Object get()
    {        
        return toString();
    }
    
    /**
     * @see com.dralavik.jndi.aai.sql.IPopulate#populate(PreparedStatement, int)
     */
    public int populate( PreparedStatement stmt, int parmIndex )
            throws SQLException
    {
        // Null and lone-wildcard values have no marker in the where text, so skipping them keeps
        // later indexes aligned.
        if (!hasValueForPreparedStatement()) return parmIndex;
        
        stmt.setObject( parmIndex++, get() );
        return parmIndex;
    }

    private boolean isnull = false;
    private boolean wildCards = false;
    private String value = null;
    
    private static final char ASTERICKS = '*';
    private static final char PERCENTAGE = '%';
    private static final char ESCAPE = '\\';
    private static final char UNDER_SCORE = '_';
}
