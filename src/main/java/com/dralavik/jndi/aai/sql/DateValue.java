/*
 * Turns a string search value in month-day-year form into a java.sql.Date, while keeping the
 * wildcard, null and binding rules it inherits from Value.
 */
package com.dralavik.jndi.aai.sql;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateValue extends Value
{
    public DateValue( String val, boolean wildCards )
    {
        // Sets the null flag, so a null val reports isNull(); a non-null val never does.
        this( val, wildCards, true );
    }

    public DateValue( String val, boolean wildCards, boolean isNull )
    {
        super( val, wildCards, isNull );
    }

    /**
     * @see com.dralavik.jndi.aai.sql.IValue#get()
     */
    public Object get()
    {
        if (isNull()) return this.toString();

        if (hasWildCard())
            return "%";

        if (this.toString().length() == 0)
            return this.toString();

        Date d = null;
        try
        {
            // For example 03-15-2020 becomes 15 March 2020; text in another form raises
            // IllegalArgumentException.
            d = dateFormatter.parse( this.toString() );
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException( e.getMessage() );
        }
        return new java.sql.Date( d.getTime() );
    }

    private SimpleDateFormat dateFormatter = new SimpleDateFormat( "MM-dd-yyyy" );
    private boolean isnull = false;
}
