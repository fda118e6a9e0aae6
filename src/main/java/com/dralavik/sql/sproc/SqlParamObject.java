/*
 * Bundles a stored procedure parameter's name, its java.sql.Types code and a serializable value.
 * toString renders it for logs, picking a label from the type code and casting the value to the
 * matching wrapper class.
 */
package com.dralavik.sql.sproc;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

/**
 Collects together data for a Stored Proc parameter.
*/
public final class SqlParamObject implements java.io.Serializable
{
    /** The name of this parameter. For example, 'Street_No' */
    public String name = null;

    /** The type of this parameter 
    @see java.sql.Types
    */
    public int sqlType = Types.NULL;

    /** The value of the parameter */
    public Serializable value = null;

    /**
     * Leaves name null, sqlType as Types.NULL and value null until the public fields are set.
     */
    public SqlParamObject() {
    }
	
    public SqlParamObject(String paramName, int param_sqlType, Serializable value) {
	
		name = paramName;
		sqlType = param_sqlType;
		this.value = value;
    }

	/**
	 * For debugging and logging messages
	 */
    public String toString() {

        String str = "{Name=" + name + ", ";
        // Each case casts value to the class implied by sqlType, so a mismatched value, such as a
        // Long under INTEGER, throws ClassCastException. A null value casts without error and
        // prints as "null".
        switch (sqlType) {
            case Types.CHAR:
                str += "sqlType=CHAR, value=" + (String)value;
                break;

            case Types.VARCHAR:
                str += "sqlType=VARCHAR, value=" + (String)value;
                break;

			case Types.CLOB:
                str += "sqlType=CLOB, value=" + (String)value;
                break;

            case Types.LONGVARCHAR:
                str += "sqlType=LONGVARCHAR, value=" + (String)value;
                break;

            case Types.BIGINT:
                str += "sqlType=BIGINT, value=" + (Long)value;
                break;

            case Types.INTEGER:
                str += "sqlType=INTEGER, value=" + (Integer)value;
                break;
			
			case Types.SMALLINT:
                str += "sqlType=SMALLINT, value=" + (Short)value;
                break;

			case Types.TINYINT:
                str += "sqlType=TINYINT, value=" + (Byte)value;
                break;

            case Types.FLOAT:
                str += "sqlType=FLOAT, value=" + (Float)value;
                break;

            case Types.DOUBLE:
                str += "sqlType=DOUBLE, value=" + (Double)value;
                break;

            // A non-null date prints its epoch milliseconds followed by its own string form in
            // parentheses, as in "value=1000 (...)". A null value prints as "null" instead.
            case Types.DATE:
                str += "sqlType=DATE, value=" + 
                ((value != null) ?  (((Date)value).getTime() + " (" + (Date)value) + ")" : (Date)value);
                break;

            case Types.TIMESTAMP:
                str += "sqlType=TIMESTAMP,  value=" + 
                ((value != null) ? (((Timestamp)value).getTime() + " (" + (Timestamp)value) + ")" : (Timestamp)value); 
                break;

            // Type codes not listed here, including the Types.NULL default, print the numeric code
            // and no value.
            default:
                str += "sqlType=" + sqlType + ", value=";
                str += "Cannot determine type!";
                break;
        }

        return (str);
    }
}
