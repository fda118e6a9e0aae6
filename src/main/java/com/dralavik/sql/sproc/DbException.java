/*
 * Turns a vendor SQLException into either OTHER or NODATAFOUND by looking the error up in one
 * static table per database type, filled once in the static block. Oracle and SQL Server lookups
 * use the vendor error code from getErrorCode, while DB2 uses the SQLState string parsed as an
 * integer.
 */
package com.dralavik.sql.sproc;

import com.dralavik.fs.sql.ConnectionTypes;

import java.sql.SQLException;
import java.util.Hashtable;

final class DbException {

	/**
	 Returned for all other kinds of Stored Proc Error
	 */
    public final static int OTHER = 0;
	/**
	 Returned when the Stored Proc found no data
	 */
    public final static int NODATAFOUND = 1;
    
    private static Hashtable oracleExceptions = new Hashtable();
    private static Hashtable sqlsvrExceptions;
    private static Hashtable db2Exceptions;

    static {
        oracleExceptions.put(new Integer(1403), new Integer(NODATAFOUND));

        sqlsvrExceptions = new Hashtable();
        sqlsvrExceptions.put(new Integer(501403), new Integer(NODATAFOUND));
        
        db2Exceptions = new Hashtable();
        db2Exceptions.put(new Integer(99999), new Integer(NODATAFOUND));
    }
        

	// sqlSvrType: 1 = Oracle, 2 = SQL Server, 3 = DB2
	public static int getErrorCode(int sqlSvrType, SQLException ex) 
	{
        int errCode = OTHER;

            Integer code = null;

			if(sqlSvrType == ConnectionTypes.DBTYPE_ORACLE)
				code = (Integer)oracleExceptions.get(new Integer(ex.getErrorCode()));

			if(sqlSvrType == ConnectionTypes.DBTYPE_SQLSERVER)
				code = (Integer)sqlsvrExceptions.get(new Integer(ex.getErrorCode()));

			if(sqlSvrType == ConnectionTypes.DBTYPE_DB2) {
                try {
                    // new Integer(String) parses the SQLState, so a non-numeric or null state
                    // throws NumberFormatException and the method returns -1, a value that is
                    // neither OTHER nor NODATAFOUND.
                    code = (Integer)db2Exceptions.get(new Integer(ex.getSQLState()));
                }
                catch(NumberFormatException e) {
                    code = new Integer(-1);
                }
            }

            // An unmapped code or a database type that matches none of the three leaves code null,
            // so OTHER is returned.
            if (code != null)
                errCode = code.intValue();
		return errCode;
	}
}
