/*
 * Runs database stored procedures and functions over one JDBC connection opened in the
 * constructor, converting between SqlParamObject arrays and JDBC parameters or result rows. The
 * public procedure, function and block-fetch methods each print the call when debugging, reject a
 * missing connection, look up the call text for the current database type in a CallStringMgr
 * (optionally filling '#' markers from caller text), and pass it to a private runner. Those
 * runners share setInputs, registerOutputs, getOutputs and the result-set readers, which must
 * agree on parameter positions: inputs first, then outputs, with a function's return value ahead
 * of both. SQL NULL travels as sentinel values (-1 for numbers, a -1000 ms date, blank strings) in
 * both directions. executeCommand instead runs raw SQL under an exclusive table lock, and the
 * connection stays open until close or finalize.
 */
package com.dralavik.sql.sproc;

import com.dralavik.fs.sql.ConnectionTypes;
import com.dralavik.fs.sql.DataSourceFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class runs stored procedures with the inputs as supplied by the caller,
 * and gets outputs from them if there are any.
 */
public class StoredProcManager
{
    //Debug flags.
    private static boolean          DEBUG = Boolean.getBoolean("com.dralavik.sql.sproc.debug");
    /**
     * Per-instance debug switch set by the constructor; either it or the class-wide DEBUG flag,
     * read once from the com.dralavik.sql.sproc.debug system property when the class loads, turns
     * on the console tracing used by every method below.
     */
    private              boolean    localDebug;

    //Connection for this manager.
    private Connection  db;
    //Database type.
    private int         dbType;

    //Constants for parsing of call strings.
    public  static final String  DYNAMIC_STR     = "#";



    /**
     * Prints a header and then each input and output spec through its toString, only when
     * debugging is on; a null array prints just its section markers, so the method is harmless on
     * procedures with no inputs or outputs.
     */
    private void printCallInfo(String header, SqlParamObject[] inputs, SqlParamObject[] outputs)
    {
        if (DEBUG || localDebug)
        {
            System.out.println(header);
            System.out.println("---Inputs---");
            for (int i = 0; inputs != null && i < inputs.length; i++)
                System.out.println(inputs[i]);
            System.out.println("---End Inputs---");
            System.out.println("---Outputs---");
            for (int i = 0; outputs != null && i < outputs.length; i++)
                System.out.println(outputs[i]);
            System.out.println("---End Outputs---");
        }
    }



    /**
     * Binds each input to parameter startId+i, so the caller picks where inputs begin: xProc and
     * the block fetches pass 1, while xFunc passes 2 because position 1 holds the function's
     * return value. Each value is cast to the wrapper class matching its sqlType, so a mismatch
     * such as an Integer tagged BIGINT, or a null numeric value, throws a runtime exception that
     * the runners wrap in RemoteException.
     */
    private void setInputs(PreparedStatement stmt, SqlParamObject[] inputs, int startId)
        throws SQLException, RemoteException
    {
        for (int i = 0; inputs != null && i < inputs.length; i++)
            switch (inputs[i].sqlType)
            {
                case  Types.BIGINT:
                    // A value of exactly -1 is the null sentinel and is bound as SQL NULL, so a
                    // real -1 cannot be sent through this type; getOutputs and the result-set
                    // readers produce the same -1 when they read a NULL, so a value read and
                    // passed back keeps its nullness.
                    if ((((Long)inputs[i].value).longValue() == (long)-1))
                        stmt.setNull(startId + i, Types.BIGINT);
                    else
                        stmt.setLong(startId + i, ((Long)inputs[i].value).longValue());
                    break;

                // Same sentinel rule as BIGINT: an Integer of -1 is sent as NULL, any other int,
                // including 0, is sent as given.
                case  Types.INTEGER:
                    if ((((Integer)inputs[i].value).intValue() == -1))
                        stmt.setNull(startId + i, Types.INTEGER);
                    else
                        stmt.setInt(startId + i, ((Integer)inputs[i].value).intValue());
                    break;

                case  Types.SMALLINT:
                    if ((((Short)inputs[i].value).shortValue() == (short)-1))
                        stmt.setNull(startId + i, Types.SMALLINT);
                    else
                        stmt.setShort(startId + i, ((Short)inputs[i].value).shortValue());
                    break;

                case  Types.TINYINT:
                    if ((((Byte)inputs[i].value).byteValue() == (byte)-1))
                        stmt.setNull(startId + i, Types.TINYINT);
                    else
                        stmt.setByte(startId + i, ((Byte)inputs[i].value).byteValue());
                    break;

                case Types.FLOAT:
                    // The comparison is exact, so only -1.0f becomes NULL; a value such as -0.999f
                    // is bound unchanged.
                    if ((((Float)inputs[i].value).floatValue() == (float)-1))
                        stmt.setNull(startId + i, Types.FLOAT);
                    else
                        stmt.setFloat(startId + i, ((Float)inputs[i].value).floatValue());
                    break;

                case Types.DOUBLE:
                    if ((((Double)inputs[i].value).doubleValue() == (double)-1))
                        stmt.setNull(startId + i, Types.DOUBLE);
                    else
                        stmt.setDouble(startId + i, ((Double)inputs[i].value).doubleValue());
                    break;

                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.CHAR:
                    // Null, empty and all-whitespace strings (for example "   ") become SQL NULL;
                    // any other string is sent untrimmed, so " a " keeps its spaces. VARCHAR,
                    // LONGVARCHAR and CHAR all share this branch.
                    if ((String)inputs[i].value == null || (((String)inputs[i].value).trim()).length() == 0)
                        stmt.setNull(startId + i, Types.VARCHAR);
                    else
                        stmt.setString(startId + i, (String)inputs[i].value);
                    break;

                case Types.DATE:
                    // A date whose epoch millisecond value is exactly -1000 is the null sentinel,
                    // the same value getOutputs builds when a DATE output is NULL, so a null date
                    // survives a round trip through these methods.
                    if ((((java.sql.Date)inputs[i].value).getTime() == (long) -1000))
                        stmt.setNull(startId + i, Types.TIME);
                    else
                        stmt.setDate(startId + i, (java.sql.Date)inputs[i].value);
                    break;

                case Types.TIMESTAMP:
                    // Timestamps use the same -1000 ms sentinel as dates; any other instant,
                    // including the epoch itself at 0, is bound as a real value.
                    if ((((Timestamp)inputs[i].value).getTime() == (long) -1000))
                        stmt.setNull(startId + i, Types.TIMESTAMP);
                    else
                        stmt.setTimestamp(startId + i, (Timestamp)inputs[i].value);
                    break;

                //Long strings are passed differently, depending on the database used.
                case Types.CLOB:
                    // Blank text is sent as NULL exactly as in the string case; non-blank text is
                    // bound in a way chosen by dbType, and a dbType other than the three handled
                    // here raises RemoteException naming the numeric type.
                    if ((String)inputs[i].value == null || (((String)inputs[i].value).trim()).length() == 0)
                        stmt.setNull(startId + i, Types.VARCHAR);
                    else if (dbType == ConnectionTypes.DBTYPE_ORACLE)
                    {
                        //Oracle uses a character stream to allow for a string value of any length.
                        Reader stream = null;
                        try
                        {
                            stream = new StringReader((String)inputs[i].value);
                            // The length given is the string's character count, so a
                            // 5000-character value is announced to the driver as 5000 characters.
                            stmt.setCharacterStream(startId + i, stream, ((String)inputs[i].value).length());
                        }
                        finally
                        {
                            if (stream != null)
                                try
                                {
                                    stream.close();
                                }
                                catch (Exception e) {}
                        }
                    }
                    else if (dbType == ConnectionTypes.DBTYPE_SQLSERVER)
                        stmt.setString(startId + i, (String)inputs[i].value);
                    else if (dbType == ConnectionTypes.DBTYPE_DB2)
                        stmt.setString(startId + i, (String)inputs[i].value);
                    else
                        throw new RemoteException("Invalid db type ("+dbType+")");
                    break;

                // Binary types share the default branch on purpose, so they are rejected with the
                // same RemoteException as any type code not listed above.
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                default:
                    throw new RemoteException("Invalid Sql type");
            }
    }



    /**
     * Registers each output spec's sqlType at position start+i. The start passed here must equal
     * the one later given to getOutputs; with 2 inputs both use 3, so outputs occupy positions 3,
     * 4 and so on.
     */
    private void registerOutputs(CallableStatement s, SqlParamObject[] outputs, int start)
    throws SQLException
    {
        for (int i=0; outputs!=null && i<outputs.length; i++)
            s.registerOutParameter(start+i, outputs[i].sqlType);
    }



    /**
     * Builds a fresh result for each output spec, copying its name and sqlType and reading the
     * value at start+i after the statement has run. A null spec gives an empty array rather than
     * null, which xFunc relies on when copying results.
     */
    private SqlParamObject[] getOutputs(CallableStatement stmt, SqlParamObject[] output_spec, int start)
        throws SQLException, RemoteException
    {
        //Get the outputs through the output spec.
        int num_recds = (output_spec == null ? 0 : output_spec.length);

        if (DEBUG || localDebug)
            System.out.println("---Results---");
        SqlParamObject[] results = new SqlParamObject[num_recds];
        for (int i=0; i<num_recds; i++)
        {
            results[i] = new SqlParamObject();
            results[i].name = output_spec[i].name;
            results[i].sqlType = output_spec[i].sqlType;
            // Each getter below is followed immediately by wasNull, which JDBC defines only for
            // the most recent get, so the read and the check must stay adjacent; a NULL is then
            // replaced by the sentinel setInputs treats as null.
            switch (results[i].sqlType)
            {
                case  Types.BIGINT:
                    // getLong returns 0 for NULL, so without the wasNull check a null would arrive
                    // as 0 instead of the -1 sentinel.
                    results[i].value = new Long(stmt.getLong(start + i));
                    if (stmt.wasNull())
                        results[i].value = new Long(-1);
                    break;

                case  Types.INTEGER:
                    results[i].value = new Integer(stmt.getInt(start + i));
                    if (stmt.wasNull())
                        results[i].value = new Integer(-1);
                    break;

                case  Types.SMALLINT:
                    results[i].value = new Short(stmt.getShort(start + i));
                    if (stmt.wasNull())
                        results[i].value = new Short((short)-1);
                    break;

                case  Types.TINYINT:
                    results[i].value = new Byte(stmt.getByte(start + i));
                    if (stmt.wasNull())
                        results[i].value = new Byte((byte)-1);
                    break;

                case Types.FLOAT:
                    results[i].value = new Float(stmt.getFloat(start + i));
                    if (stmt.wasNull())
                        results[i].value = new Float((float)-1);
                    break;

                case Types.DOUBLE:
                    results[i].value = new Double(stmt.getDouble(start + i));
                    if (stmt.wasNull())
                        results[i].value = new Double((double)-1);
                    break;

                case Types.DATE:
                    // getDate returns null for NULL, which is replaced by a Date at -1000 ms so
                    // callers always receive an object.
                    results[i].value = stmt.getDate(start + i);
                    if (stmt.wasNull())
                        results[i].value = new java.sql.Date((long) -1000);
                    break;

                case Types.TIMESTAMP:
                    results[i].value = stmt.getTimestamp(start + i);
                    if (stmt.wasNull())
                        results[i].value = new Timestamp((long) -1000);
                    break;

                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.CHAR:
                    // A NULL string comes back as "", so callers cannot tell a NULL from an empty
                    // string; sending "" back through setInputs restores the NULL.
                    results[i].value = stmt.getString(start + i);
                    if (stmt.wasNull())
                        results[i].value = "";
                    break;

                case Types.CLOB:
                    // The Clob is drained through its character stream one char at a time into a
                    // string, so the whole value is held in memory; an IOException while reading
                    // becomes RemoteException and the stream is closed in either case.
                    Clob  db2_clob = stmt.getClob(start + i);
                    if (stmt.wasNull())
                    {
                        results[i].value = "";
                    }
                    else
                    {
                        Reader stream = null;
                        try
                        {
                            stream = db2_clob.getCharacterStream();
                            StringBuffer str_buf = new StringBuffer();
                            int read;
                            while ((read=stream.read()) != -1)
                                str_buf.append((char)read);
                            results[i].value = str_buf.toString();
                        }
                        catch (IOException e)
                        {
                            throw  new RemoteException(e.toString());
                        }
                        finally
                        {
                            if (stream != null)
                                try  {  stream.close();  }
                                catch (Exception e) {}
                        }
                    }
                    break;

                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                default:
                    throw new RemoteException("Invalid Sql type");
            }
            // Each converted value is printed after its switch, so a type failure stops the trace
            // at the parameter that caused it.
            if (DEBUG || localDebug)
                System.out.println(results[i]);
        }
        if (DEBUG || localDebug)
            System.out.println("---End Results---");
        return results;
    }



    /**
     * Reads every remaining row of rs by column position, column i+1 for spec entry i, so the spec
     * order must match the result set's column order. Values are gathered row after row into one
     * flat Vector and reshaped at the end; null is returned, not an empty array, when the spec is
     * empty or no rows came back. NULL columns become the same sentinels getOutputs uses.
     */
    private SqlParamObject[][] getResultSetOutputs(ResultSet rs, SqlParamObject[] output_spec)
        throws SQLException, RemoteException
    {
        SqlParamObject[][]  res = null;
        int row_ind = 0;
        int num_cols = (output_spec == null ? 0 : output_spec.length);

        if (num_cols < 1)
            return res;

        //Get the outputs through the output spec.
        if (DEBUG || localDebug)
            System.out.println("---Results---");

        Vector values = new Vector();
        int rows=0;
        // The loop starts from wherever the cursor is, normally before the first row, and consumes
        // the result set completely.
        while (rs.next())
        {
            if (DEBUG || localDebug)
                System.out.println("Row: "+(rows+1));
            for (int i=0; i<num_cols; i++)
            {
                SqlParamObject param = new SqlParamObject();
                param.name = output_spec[i].name;
                param.sqlType = output_spec[i].sqlType;
                switch (param.sqlType)
                {
                    case  Types.BIGINT:
                        param.value = new Long(rs.getLong(i+1));
                        if (rs.wasNull())
                                param.value = new Long(-1);
                        break;

                    case  Types.INTEGER:
                        param.value = new Integer(rs.getInt(i+1));
                        if (rs.wasNull())
                                param.value = new Integer(-1);
                        break;

                    case  Types.SMALLINT:
                        param.value = new Short(rs.getShort(i+1));
                        if (rs.wasNull())
                                param.value = new Short((short)-1);
                        break;

                    case  Types.TINYINT:
                        param.value = new Byte(rs.getByte(i+1));
                        if (rs.wasNull())
                                param.value = new Byte((byte)-1);
                        break;

                    case Types.FLOAT:
                        param.value = new Float(rs.getFloat(i+1));
                        if (rs.wasNull())
                                param.value = new Float((float)-1);
                        break;

                    case Types.DOUBLE:
                        param.value = new Double(rs.getDouble(i+1));
                        if (rs.wasNull())
                                param.value = new Double((double)-1);
                        break;

                    case Types.DATE:
                        param.value = rs.getDate(i+1);
                        if (rs.wasNull())
                                param.value = new java.sql.Date((long) -1000);
                        break;

                    case Types.TIMESTAMP:
                        param.value = rs.getTimestamp(i+1);
                        if (rs.wasNull())
                                param.value = new Timestamp((long) -1000);
                        break;

                    case Types.VARCHAR:
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                        param.value = rs.getString(i+1);
                        if (rs.wasNull())
                            param.value = "";
                        break;

                    // For CLOB columns the character stream is fetched first and wasNull checked
                    // right after it; a non-null stream is copied into a string and closed in
                    // finally.
                    case Types.CLOB:
                        Reader stream = null;
                        try
                        {
                            stream = rs.getCharacterStream(i+1);
                            if (rs.wasNull())
                            {
                                param.value = "";
                            }
                            else
                            {
                                StringBuffer str_buf = new StringBuffer();
                                int read;
                                while ((read=stream.read()) != -1)
                                    str_buf.append((char)read);
                                param.value = str_buf.toString();
                            }
                        }
                        catch (IOException e)
                        {
                            throw  new RemoteException(e.toString());
                        }
                        finally
                        {
                            if (stream != null)
                                try  {  stream.close();  }
                                catch (Exception e) {}
                        }
                        break;

                    case Types.LONGVARBINARY:
                    case Types.VARBINARY:
                    case Types.BINARY:
                    default:
                        throw new RemoteException("Invalid Sql type");
                }
                // Values are appended in row-major order, num_cols entries per row, which the
                // reshaping below depends on.
                values.add(param);
                if (DEBUG || localDebug)
                    System.out.println(param);
            }
            if (DEBUG || localDebug)
                System.out.println("End of Row: "+(rows+1));
            rows++;
        }

        if (DEBUG || localDebug)
            System.out.println("---End Results---");

        if (rows == 0)
            return res;
        // Reshapes the flat list row by row: with 2 columns, element 5 sits at 2*2+1, which is row
        // 2, column 1 counting from zero.
        res = new SqlParamObject[rows][num_cols];
        for (int i=0; i<res.length; i++)
            for (int j=0; j<num_cols; j++)
                res[i][j] = (SqlParamObject)values.elementAt(i * num_cols + j);
        return res;
    }



    /**
     * Works like getResultSetOutputs but fetches each column by the spec entry's name, so the spec
     * may list columns in any order as long as each name matches a column label. Here LONGVARCHAR
     * is read through a character stream together with CLOB, while VARCHAR and CHAR use getString.
     */
    private SqlParamObject[][] getResultSetOutputsByNames(ResultSet rs, SqlParamObject[] output_spec)
        throws SQLException, RemoteException
    {
        SqlParamObject[][]  res = null;
        int row_ind = 0;
        int num_cols = (output_spec == null ? 0 : output_spec.length);

        if (num_cols < 1)
            return res;

        //Get the outputs through the output spec.
        if (DEBUG || localDebug)
            System.out.println("---Results---");

        Vector values = new Vector();
        int rows=0;
        while (rs.next())
        {
            if (DEBUG || localDebug)
                System.out.println("Row: "+(rows+1));
            for (int i=0; i<num_cols; i++)
            {
                SqlParamObject param = new SqlParamObject();
                param.name = output_spec[i].name;
                param.sqlType = output_spec[i].sqlType;
                switch (param.sqlType)
                {
                    case  Types.BIGINT:
                        param.value = new Long(rs.getLong(param.name));
                        if (rs.wasNull())
                            param.value = new Long(-1);
                        break;

                    case  Types.INTEGER:
                        param.value = new Integer(rs.getInt(param.name));
                        if (rs.wasNull())
                                param.value = new Integer(-1);
                        break;

                    case  Types.SMALLINT:
                        param.value = new Short(rs.getShort(param.name));
                        if (rs.wasNull())
                            param.value = new Short((short)-1);
                        break;

                    case Types.FLOAT:
                        param.value = new Float(rs.getFloat(param.name));
                        if (rs.wasNull())
                            param.value = new Float((float)-1);
                        break;

                    case Types.DOUBLE:
                        param.value = new Double(rs.getDouble(param.name));
                        if (rs.wasNull())
                            param.value = new Double((double)-1);
                        break;

                    case Types.DATE:
                        param.value = rs.getDate(param.name);
                        if (rs.wasNull())
                                param.value = new java.sql.Date((long) -1000);
                        break;

                    case Types.TIMESTAMP:
                        param.value = rs.getTimestamp(param.name);
                        if (rs.wasNull())
                                param.value = new Timestamp((long) -1000);
                        break;

                    case Types.VARCHAR:
                    case Types.CHAR:
                        param.value = rs.getString(param.name);
                        if (rs.wasNull())
                            param.value = "";
                        break;

                    case Types.LONGVARCHAR:
                    case Types.CLOB:
                        Reader stream = null;
                        try
                        {
                            // The stream is looked up by name, and wasNull is checked against that
                            // lookup before anything is read.
                            stream = rs.getCharacterStream(param.name);
                            if (rs.wasNull())
                            {
                                param.value = "";
                            }
                            else
                            {
                                StringBuffer str_buf = new StringBuffer();
                                int read;
                                while ((read=stream.read()) != -1)
                                    str_buf.append((char)read);
                                param.value = str_buf.toString();
                            }
                        }
                        catch (IOException e)
                        {
                            throw  new RemoteException(e.toString());
                        }
                        finally
                        {
                            if (stream != null)
                                try  {  stream.close();  }
                                catch (Exception e) {}
                        }
                        break;

                    case Types.LONGVARBINARY:
                    case Types.VARBINARY:
                    case Types.BINARY:
                    default:
                        throw new RemoteException("Invalid Sql type");
                }
                values.add(param);
                if (DEBUG || localDebug)
                    System.out.println(param);
            }
            if (DEBUG || localDebug)
                System.out.println("End of Row: "+(rows+1));
            rows++;
        }

        if (DEBUG || localDebug)
            System.out.println("---End Results---");

        if (rows == 0)
            return res;
        res = new SqlParamObject[rows][num_cols];
        for (int i=0; i<res.length; i++)
            for (int j=0; j<num_cols; j++)
                res[i][j] = (SqlParamObject)values.elementAt(i * num_cols + j);
        return res;
    }



    /**
     * Finds the call text in two steps, first the table for this connection's dbType and then
     * proc_id within it; either miss throws RemoteException naming the id and database type, so
     * callers never receive null.
     */
    private String getStaticCallString(CallStringMgr cs_table, String proc_id)
    throws RemoteException
    {
        Hashtable hashtable = cs_table.getHashtable(dbType);
        if (hashtable == null)
            throw new RemoteException("Cannot find call strings for db: "+dbType);
        String call = (String)hashtable.get(proc_id);
        if (call == null)
            throw new RemoteException("Invalid stored proc. id: "+proc_id+" for db: "+dbType);
        return call;
    }



    /**
     * Fills the '#' markers of the looked-up call text with dynamic_parts, left to right. Example:
     * "{call #.get_row(?)}" with parts {"SALES"} splits into "{call " and ".get_row(?)}"; the loop
     * appends "{call SALES", and the last remaining token completes "{call SALES.get_row(?)}".
     * Parts should match the markers one to one, because after the loop only one more token is
     * appended.
     */
    private String getDynamicCallString(CallStringMgr cs_table, String proc_id, String[] dynamic_parts)
    throws RemoteException
    {
        String call = getStaticCallString(cs_table, proc_id);
        //Parse the call strings.
        StringTokenizer parser = new StringTokenizer(call, DYNAMIC_STR);
        String temp_call = "";
        int i = 0;
        // StringTokenizer yields no empty token for a leading marker, so the first part is emitted
        // before any token; "#.p()" with {"A"} therefore gives "A.p()".
        if (call.startsWith(DYNAMIC_STR))
            temp_call += dynamic_parts[i++];
        while (i < dynamic_parts.length)
        {
            // Each pass writes the text before a marker and then the part that fills it; once
            // tokens run out, the remaining parts are skipped.
            if (parser.hasMoreTokens())
                temp_call += parser.nextToken() + dynamic_parts[i];
            i++;
        }
        if (parser.hasMoreTokens())
            temp_call += parser.nextToken();
        return temp_call;
    }





    /**
    * Run a stored proc with the passed-in call, inputs and outputs.
    */
    private SqlParamObject[] xProc( String call_str,
                                    SqlParamObject[] inputs,
                                    SqlParamObject[] output_spec )
        throws SQLException, NoDataFoundException, RemoteException
    {
        // Inputs are bound from position 1 and outputs registered directly after them, so a call
        // text for 2 inputs and 1 output needs three placeholders in that order. The statement is
        // closed in finally whatever is thrown or returned.
        Statement stmt = null;
        int num_inputs = 0;
        int num_outputs = 0;
        SqlParamObject[] res = null;

        if (DEBUG || localDebug)
            System.out.println("xProc:"+call_str);

        try
        {
            stmt = db.prepareCall(call_str);

            num_inputs = (inputs == null ? 0 : inputs.length);
            num_outputs = (output_spec == null ? 0 : output_spec.length);

            //Set inputs.
            setInputs((CallableStatement)stmt, inputs, 1);

            //Register outputs.
            registerOutputs((CallableStatement)stmt, output_spec, num_inputs+1);

            //Execute the call.
            try
            {
                ((CallableStatement)stmt).execute();
            }
            catch (SQLException sql_e)
            {
                //Error code 1 means no data was found. A proc without outputs reports
                //this as NoDataFoundException. Else, we return null, and the caller will handle this.
                if (DbException.getErrorCode(dbType, sql_e) == 1)
                {
                    // Returning here still runs the finally block, so the statement is closed
                    // before the null reaches the caller.
                    if (num_outputs == 0)
                        throw  new NoDataFoundException();
                    else
                        //This is a processing proc, so we will return null.
                        return  null;
                }
                else
                    throw  sql_e;
            }

            //Fill in the outputs (if any).
            if (num_outputs > 0)
                res = getOutputs((CallableStatement)stmt, output_spec, num_inputs+1);
        }
        catch (SQLException sql_e)
        {
            // SQLException, NoDataFoundException and RemoteException are rethrown unchanged after
            // an optional stack trace; only other exceptions, such as a ClassCastException from
            // setInputs, are wrapped into RemoteException using their toString as the message.
            if (DEBUG || localDebug)
                sql_e.printStackTrace();
            throw  sql_e;
        }
        catch (NoDataFoundException no_e)
        {
            if (DEBUG || localDebug)
                no_e.printStackTrace();
            throw  no_e;
        }
        catch (RemoteException rem_e)
        {
            if (DEBUG || localDebug)
                rem_e.printStackTrace();
            throw  rem_e;
        }
        catch (Exception e)
        {
            if (DEBUG || localDebug)
                e.printStackTrace();
            throw  new RemoteException(e.toString());
        }
        finally
        {
            // A failure to close is printed and swallowed so it cannot replace the result or an
            // exception already on its way out.
            try
                {  if (stmt != null)  stmt.close();  }
            catch (Exception e)
                {  e.printStackTrace();  }
        }
        return  res;
    }



    /**
     * Runs a function call text whose first placeholder is the return value: output_spec[0] is
     * registered at 1, inputs are bound from 2, and the rest of output_spec is registered from
     * num_inputs+2. With 2 inputs and 3 output specs, the return value is at 1, inputs at 2 and 3,
     * and the extra outputs at 4 and 5. The result keeps output_spec order with the return value
     * first, and a code-1 failure always becomes NoDataFoundException.
     */
    private SqlParamObject[] xFunc( String call_str,
                                    SqlParamObject[] inputs,
                                    SqlParamObject[] output_spec )
        throws SQLException, NoDataFoundException, RemoteException
    {
        Statement stmt = null;
        int num_inputs = 0;
        int num_outputs = 0;
        SqlParamObject[] arg = null;
        SqlParamObject[] res = null;
        SqlParamObject[] res1 = null;

        if (DEBUG || localDebug)
            System.out.println("xFunc:"+call_str);

        try
        {
            stmt = db.prepareCall(call_str);

            num_inputs = (inputs == null ? 0 : inputs.length);
            num_outputs = (output_spec == null ? 0 : output_spec.length);

            // A function needs at least its return value spec, so a null or empty output_spec is
            // rejected before anything is bound.
            if (num_outputs == 0)
                throw new RemoteException("xFunc should have a return type");

            //Register the return value.
            arg = new SqlParamObject[1];
            arg[0] = output_spec[0];

            // The return value is registered before inputs are bound, matching its position ahead
            // of them in the call text.
            registerOutputs((CallableStatement)stmt, arg, 1);

            //Set inputs.
            setInputs((CallableStatement)stmt, inputs, 2);

            //Register outputs (if any).
            arg = new SqlParamObject[num_outputs - 1];
            // With only a return value, arg stays empty, nothing more is registered, and the later
            // getOutputs call on it returns an empty array.
            if (num_outputs > 1)
            {
                for (int i=0; i<arg.length; i++)
                    arg[i] = output_spec[i+1];
                registerOutputs((CallableStatement)stmt, arg, num_inputs+2);
            }

            //Execute the call.
            try
            {
                ((CallableStatement)stmt).execute();
            }
            catch (SQLException sql_e)
            {
                //Error code 1 (no data found) is reported as NoDataFoundException.
                if (DbException.getErrorCode(dbType, sql_e) == 1)
                    throw  new NoDataFoundException();
                else
                    throw  sql_e;
            }


            res = new SqlParamObject[num_outputs];

            // The return value is read alone from position 1 into res[0], then the extra outputs
            // from num_inputs+2 into res[1] onward; both index bases must match the registrations
            // above.
            res1 = getOutputs((CallableStatement)stmt, new SqlParamObject[] { output_spec[0] }, 1);
            System.arraycopy(res1, 0, res, 0, res1.length);
            if (num_outputs > 0)
            {
                //The other outputs follow the return value.
                res1 = getOutputs((CallableStatement)stmt, arg, num_inputs+2);
                System.arraycopy(res1, 0, res, 1, res1.length);
            }
        }
        catch (SQLException sql_e)
        {
            if (DEBUG || localDebug)
                sql_e.printStackTrace();
            throw  sql_e;
        }
        catch (NoDataFoundException no_e)
        {
            if (DEBUG || localDebug)
                no_e.printStackTrace();
            throw  no_e;
        }
        catch (RemoteException rem_e)
        {
            if (DEBUG || localDebug)
                rem_e.printStackTrace();
            throw  rem_e;
        }
        catch (Exception e)
        {
            if (DEBUG || localDebug)
                e.printStackTrace();
            throw  new RemoteException(e.toString());
        }
        finally
        {
            try
                {  if (stmt != null)  stmt.close();  }
            catch (Exception e)
                {  e.printStackTrace();  }
        }
        return res;
    }



    /**
     * Runs a call whose result arrives as rows, binding inputs from position 1 and converting rows
     * by column position through getResultSetOutputs. On Oracle the prepared statement goes to
     * OracleStoredProcManager.executeBlockFetchCursor to get the ResultSet; other databases use
     * executeQuery. A code-1 error on either path becomes NoDataFoundException, and an empty row
     * set comes back as null. The ResultSet is closed before its statement in finally.
     */
    private SqlParamObject[][] xBlockFetch( String call_str,
                                            SqlParamObject[] inputs,
                                            SqlParamObject[] output_spec )
        throws SQLException, NoDataFoundException, RemoteException
    {
        Statement stmt = null;
        ResultSet rs = null;
        SqlParamObject[][] res = null;

        if (DEBUG || localDebug)
            System.out.println("xBlockFetch:"+call_str);

        try
        {
            //Oracle.
            if (dbType == ConnectionTypes.DBTYPE_ORACLE)
            {
                //Prepare the stored proc for execution.
                stmt = db.prepareCall(call_str);

                //Set the inputs.
                setInputs((CallableStatement)stmt, inputs, 1);

                //Execute the stored proc.
                OracleStoredProcManager manager = new OracleStoredProcManager();
                try
                {
                    // Conversion runs inside the inner try, so a code-1 error raised while reading
                    // rows is also reported as NoDataFoundException.
                    rs = manager.executeBlockFetchCursor((CallableStatement)stmt, inputs, output_spec);
                    res = getResultSetOutputs(rs, output_spec);
                }
                catch (SQLException sql_e)
                {
                    //Error code 1 (no data found) is reported as NoDataFoundException.
                    if (DbException.getErrorCode(dbType, sql_e) == 1)
                        throw  new NoDataFoundException();
                    else
                        throw  sql_e;
                }
            }
            else
            {
                //Prepare the stored proc for execution.
                stmt = db.prepareCall(call_str);

                //Set the inputs.
                setInputs((CallableStatement)stmt, inputs, 1);

                //Execute the stored proc.
                try
                {
                    rs = ((CallableStatement)stmt).executeQuery();
                    // A null ResultSet is reported the same way as a no-data error.
                    if (rs == null)
                        throw  new NoDataFoundException();
                    res = getResultSetOutputs(rs, output_spec);
                }
                catch (SQLException sql_e)
                {
                    //Error code 1 (no data found) is reported as NoDataFoundException.
                    if (DbException.getErrorCode(dbType, sql_e) == 1)
                        throw  new NoDataFoundException();
                    else
                        throw  sql_e;
                }
            }
        }
        catch (SQLException sql_e)
        {
            if (DEBUG || localDebug)
                sql_e.printStackTrace();
            throw  sql_e;
        }
        catch (NoDataFoundException no_e)
        {
            if (DEBUG || localDebug)
                no_e.printStackTrace();
            throw  no_e;
        }
        catch (RemoteException rem_e)
        {
            if (DEBUG || localDebug)
                rem_e.printStackTrace();
            throw  rem_e;
        }
        catch (Exception e)
        {
            if (DEBUG || localDebug)
                e.printStackTrace();
            throw  new RemoteException(e.toString());
        }
        finally
        {
            try
                {  if (rs != null)  rs.close();  }
            catch (Exception e)
                {  e.printStackTrace();  }
            try
                {  if (stmt != null)  stmt.close();  }
            catch (Exception e)
                {  e.printStackTrace();  }
        }
        return  res;
    }



    /**
     * Same as xBlockFetch except that columns are matched by name through
     * getResultSetOutputsByNames, and the non-Oracle path runs execute and then takes getResultSet
     * instead of calling executeQuery.
     */
    private SqlParamObject[][] xBlockFetchByNames(  String call_str,
                                                    SqlParamObject[] inputs,
                                                    SqlParamObject[] output_spec )
        throws SQLException, NoDataFoundException, RemoteException
    {
        Statement stmt = null;
        ResultSet rs = null;
        SqlParamObject[][] res = null;

        if (DEBUG || localDebug)
            System.out.println("xBlockFetchByNames:"+call_str);

        try
        {
            //Oracle.
            if (dbType == ConnectionTypes.DBTYPE_ORACLE)
            {
                //Prepare the stored proc for execution.
                stmt = db.prepareCall(call_str);

                //Set the inputs.
                setInputs((CallableStatement)stmt, inputs, 1);

                //Execute the stored proc.
                OracleStoredProcManager manager = new OracleStoredProcManager();
                try
                {
                    rs = manager.executeBlockFetchCursor((CallableStatement)stmt, inputs, output_spec);
                    res = getResultSetOutputsByNames(rs, output_spec);
                }
                catch (SQLException sql_e)
                {
                    //Error code 1 (no data found) is reported as NoDataFoundException.
                    if (DbException.getErrorCode(dbType, sql_e) == 1)
                        throw  new NoDataFoundException();
                    else
                        throw  sql_e;
                }
            }
            else
            {
                //Prepare the stored proc for execution.
                stmt = db.prepareCall(call_str);

                //Set the inputs.
                setInputs((CallableStatement)stmt, inputs, 1);

                //Execute the stored proc.
                try
                {
                    ((CallableStatement)stmt).execute();
                    // Only the first result produced by execute is read as the row set; any later
                    // results are left unread when the statement closes.
                    rs = stmt.getResultSet();
                    res = getResultSetOutputsByNames(rs, output_spec);
                }
                catch (SQLException sql_e)
                {
                    //Error code 1 (no data found) is reported as NoDataFoundException.
                    if (DbException.getErrorCode(dbType, sql_e) == 1)
                        throw  new NoDataFoundException();
                    else
                        throw  sql_e;
                }
            }
        }
        catch (SQLException sql_e)
        {
            if (DEBUG || localDebug)
                sql_e.printStackTrace();
            throw  sql_e;
        }
        catch (NoDataFoundException no_e)
        {
            if (DEBUG || localDebug)
                no_e.printStackTrace();
            throw  no_e;
        }
        catch (RemoteException rem_e)
        {
            if (DEBUG || localDebug)
                rem_e.printStackTrace();
            throw  rem_e;
        }
        catch (Exception e)
        {
            if (DEBUG || localDebug)
                e.printStackTrace();
            throw  new RemoteException(e.toString());
        }
        finally
        {
            try
                {  if (rs != null)  rs.close();  }
            catch (Exception e)
                {  e.printStackTrace();  }
            try
                {  if (stmt != null)  stmt.close();  }
            catch (Exception e)
                {  e.printStackTrace();  }
        }
        return  res;
    }



    /**
     * DB2 only: runs a procedure that returns both a row set and output parameters, filling
     * cursor_results from the row set with cursor_struct as its column spec and outputs from
     * output_spec. Inputs sit at 1 onward and outputs are registered right after them. Any other
     * database type gets an SQLException before anything is prepared.
     */
    private SqlReturnObject xProcBlockFetch(    String call_str,
                                                SqlParamObject[] inputs,
                                                SqlParamObject[] output_spec,
                                                SqlParamObject[] cursor_struct )
        throws SQLException, NoDataFoundException, RemoteException
    {
        Statement stmt = null;
        ResultSet rs = null;
        SqlReturnObject blk_outs = new SqlReturnObject();

        if (DEBUG || localDebug)
            System.out.println("xBlockFetch:"+call_str);

        try
        {
            //DB2.
            if (dbType == ConnectionTypes.DBTYPE_DB2)
            {
                //Get the input and output lengths.
                int num_inputs = (inputs == null ? 0 : inputs.length);
                int num_outputs = (output_spec == null ? 0 : output_spec.length);

                //Prepare the stored proc for execution.
                stmt = db.prepareCall(call_str);

                //Set the inputs and the outputs.
                setInputs((CallableStatement)stmt, inputs, 1);
                // Output registration uses num_inputs+1, the same base getOutputs reads from after
                // the row set has been consumed.
                registerOutputs((CallableStatement)stmt, output_spec, num_inputs+1);

                //Execute the stored proc.
                try
                {
                    ((CallableStatement)stmt).execute();
                    rs = stmt.getResultSet();
                    // With no row set, cursor_results stays null while the output parameters below
                    // are still read.
                    if (rs == null)
                        blk_outs.cursor_results = null;
                    else
                        blk_outs.cursor_results = getResultSetOutputs(rs, cursor_struct);
                }
                catch (SQLException sql_e)
                {
                    //Error code 1 (no data found) is reported as NoDataFoundException.
                    if (DbException.getErrorCode(dbType, sql_e) == 1)
                        throw  new NoDataFoundException();
                    else
                        throw  sql_e;
                }
                //Get the other (if any) outputs.
                if (num_outputs > 0)
                    blk_outs.outputs = getOutputs((CallableStatement)stmt, output_spec, num_inputs+1);
            }
            else
                throw  new SQLException("This method is not supported for databases that are not DB2");
        }
        catch (SQLException sql_e)
        {
            if (DEBUG || localDebug)
                sql_e.printStackTrace();
            throw  sql_e;
        }
        catch (NoDataFoundException no_e)
        {
            if (DEBUG || localDebug)
                no_e.printStackTrace();
            throw  no_e;
        }
        catch (RemoteException rem_e)
        {
            if (DEBUG || localDebug)
                rem_e.printStackTrace();
            throw  rem_e;
        }
        catch (Exception e)
        {
            if (DEBUG || localDebug)
                e.printStackTrace();
            throw  new RemoteException(e.toString());
        }
        finally
        {
            try
                {  if (rs != null)  rs.close();  }
            catch (Exception e)
                {  e.printStackTrace();  }
            try
                {  if (stmt != null)  stmt.close();  }
            catch (Exception e)
                {  e.printStackTrace();  }
        }
        return blk_outs;
    }



    /**
     * Closes the connection if the owner never called close; close tolerates being called again,
     * and any Throwable from Object.finalize is swallowed.
     */
    protected void finalize()
    {
        try
        {
            close();
        }
        finally
        {
            //Ignore all errors.
            try
            {
                super.finalize();
            }
            catch (Throwable t)
            {
                //Just ignore.
            }
        }
    }


    /**
     * Opens the connection at construction and records its database type, which then selects the
     * call-string table and the CLOB binding. A failure is only printed, leaving db null, so each
     * execute method then throws RemoteException("Connection is null") instead of the constructor
     * failing.
     */
    public StoredProcManager(boolean debug)
    {
        localDebug = debug;

        try
        {
            //Get a db handle.
            db = DataSourceFactory.newDataSource().getConnection();
            dbType = ConnectionTypes.getConnectionType(db);
        }
        catch (Exception e)
        {
            System.err.println("Failed to get db resources");
            e.printStackTrace();
        }
    }



    /**
    * Runs the stored proc registered under the given id with the passed-in
    * inputs and outputs.
    */
    public SqlParamObject[] executeProc(    CallStringMgr cs_table,
                                            String proc_id,
                                            SqlParamObject[] inputs,
                                            SqlParamObject[] output_spec )
        throws SQLException, NoDataFoundException, RemoteException
    {
        // Debug output comes first, so the call is traced even when the connection is missing or
        // the id lookup fails.
        printCallInfo("StoredProcManager.executeProc: "+proc_id, inputs, output_spec);

        if (db == null)
            throw new RemoteException("Connection is null");
        // The call text is fetched before xProc runs, so an unknown id fails without preparing any
        // statement.
        return xProc(getStaticCallString(cs_table, proc_id), inputs, output_spec);
    }




    /**
     * Same as executeProc, but the call text has its '#' markers filled from dynamic_parts before
     * running; dynamic_parts must be non-null because getDynamicCallString reads its length.
     */
    public SqlParamObject[] executeProcDyn( CallStringMgr cs_table,
                                            String proc_id,
                                            String[] dynamic_parts,
                                            SqlParamObject[] inputs,
                                            SqlParamObject[] output_spec )
        throws SQLException, NoDataFoundException, RemoteException
    {
        printCallInfo("StoredProcManager.executeProcDyn: "+proc_id, inputs, output_spec);

        if (db == null)
            throw new RemoteException("Connection is null");
        return xProc(   getDynamicCallString(cs_table, proc_id, dynamic_parts),
                        inputs, output_spec );
    }


    /**
     * Runs a function; output_spec[0] describes the return value and must be present, as xFunc
     * requires, with any further entries describing out parameters after the inputs.
     */
    public SqlParamObject[] executeFunc(    CallStringMgr cs_table,
                                            String proc_id,
                                            SqlParamObject[] inputs,
                                            SqlParamObject[] output_spec )
        throws SQLException, NoDataFoundException, RemoteException
    {
        printCallInfo("StoredProcManager.executeFunc: "+proc_id, inputs, output_spec);

        if (db == null)
            throw new RemoteException("Connection is null");
        return xFunc(getStaticCallString(cs_table, proc_id), inputs, output_spec);
    }




    /**
     * Function variant with '#' markers filled from dynamic_parts before xFunc runs; the same
     * return-value rule applies.
     */
    public SqlParamObject[] executeFuncDyn( CallStringMgr cs_table,
                                            String proc_id,
                                            String[] dynamic_parts,
                                            SqlParamObject[] inputs,
                                            SqlParamObject[] output_spec )
        throws SQLException, NoDataFoundException, RemoteException
    {
        printCallInfo("StoredProcManager.executeFuncDyn: "+proc_id, inputs, output_spec);

        if (db == null)
            throw new RemoteException("Connection is null");
        return xFunc(   getDynamicCallString(cs_table, proc_id, dynamic_parts),
                        inputs, output_spec );
    }



    /**
     * Returns rows as [row][column], columns in output_spec order, or null when no rows came back.
     */
    public SqlParamObject[][] executeBlockFetch(    CallStringMgr cs_table,
                                                    String proc_id,
                                                    SqlParamObject[] inputs,
                                                    SqlParamObject[] output_spec )
        throws SQLException, NoDataFoundException, RemoteException
    {
        printCallInfo("StoredProcManager.executeBlockFetch: "+proc_id, inputs, output_spec);

        if (db == null)
            throw new RemoteException("Connection is null");
        return xBlockFetch(getStaticCallString(cs_table, proc_id), inputs, output_spec);
    }




    /**
     * Block fetch whose call text has its '#' markers filled from dynamic_parts; results are read
     * by column position as in executeBlockFetch.
     */
    public SqlParamObject[][] executeBlockFetchDyn( CallStringMgr cs_table,
                                                    String proc_id,
                                                    String[] dynamic_parts,
                                                    SqlParamObject[] inputs,
                                                    SqlParamObject[] output_spec )
        throws SQLException, NoDataFoundException, RemoteException
    {
        printCallInfo("StoredProcManager.executeBlockFetchDyn: "+proc_id, inputs, output_spec);

        if (db == null)
            throw new RemoteException("Connection is null");
        return xBlockFetch( getDynamicCallString(cs_table, proc_id, dynamic_parts),
                            inputs, output_spec );
    }



    /**
     * Column values are looked up by each spec's name, so output_spec may list columns in any
     * order; the call text is built from dynamic_parts first.
     */
    public SqlParamObject[][] executeBlockFetchDynByNames(  CallStringMgr cs_table,
                                                            String proc_id,
                                                            String[] dynamic_parts,
                                                            SqlParamObject[] inputs,
                                                            SqlParamObject[] output_spec )
        throws SQLException, NoDataFoundException, RemoteException
    {
        printCallInfo("StoredProcManager.executeBlockFetchDynByNames: "+proc_id, inputs, output_spec);

        if (db == null)
            throw new RemoteException("Connection is null");
        return xBlockFetchByNames( getDynamicCallString(cs_table, proc_id, dynamic_parts),
                                inputs, output_spec );
    }



    /**
     * Returns a SqlReturnObject holding both the row set and the output parameters; only DB2
     * connections are accepted.
     */
    public SqlReturnObject executeProcBlockFetch(   CallStringMgr cs_table,
                                                    String proc_id,
                                                    SqlParamObject[] inputs,
                                                    SqlParamObject[] output_spec,
                                                    SqlParamObject[] cursor_struct )
        throws SQLException, NoDataFoundException, RemoteException
    {
        printCallInfo("StoredProcManager.executeProcBlockFetch: "+proc_id+"", inputs, output_spec);

        if (db == null)
            throw new RemoteException("Connection is null");
        return xProcBlockFetch(getStaticCallString(cs_table, proc_id), inputs, output_spec, cursor_struct);
    }



    /**
    * Runs an SQL command while holding an exclusive lock on DUMMY.SYNCHRONIZE.
    */
    public synchronized void executeCommand(String sql_str)
        throws SQLException, RemoteException
    {
        // synchronized makes callers sharing this instance take turns, while the table lock orders
        // work across connections; the lock lasts until the commit, or the rollback in finally,
        // ends the transaction.
        Statement  stmt = null;
        boolean    org_commit_state = false;
        // commit_off is true only between turning auto-commit off and restoring it, which tells
        // finally to roll back and restore the earlier setting.
        boolean    commit_off = false;

        if (DEBUG || localDebug)
            System.out.println("executeCommand:"+sql_str);

        if (db == null)
            throw new RemoteException("Connection is null");

        try
        {
            //Get the existing auto-commit information.
            org_commit_state = db.getAutoCommit();

            //Make sure that auto-commit is off, and get a statement object.
            db.setAutoCommit(false);
            commit_off = true;
            stmt = db.createStatement();

            //MAKE SURE THAT WE LOCK THE "DUMMY.SYNCHRONIZE" TABLE IN "EXCLUSIVE MODE",
            //AND THEN COMMIT IIF THE LOCK IS SUCCESSFULLY GOT. THIS WILL ENSURE THAT
            //ONLY ONE INSERT/UPDATE CALL IS EVER MADE AT A TIME.
            stmt.execute("LOCK TABLE DUMMY.SYNCHRONIZE IN EXCLUSIVE MODE");
            //THE COMMIT MUST BE MADE ONLY AFTER SUCCESSFULLY EXECUTING
            //THE INSERT/UPDATE THAT FOLLOWS THE LOCK COMMAND.

            //Run the actual insert/update command.
            stmt.execute(sql_str);

            //The actual jobs are done - commit.
            db.commit();

            //Restore the auto-commit information.
            db.setAutoCommit(org_commit_state);
            // Clearing the flag only after a successful restore means any failure from the lock
            // through the restore is undone in finally; after a commit the rollback there has
            // nothing left to undo.
            commit_off = false;
        }
        catch (SQLException sql_e)
        {
            if (DEBUG || localDebug)
                sql_e.printStackTrace();
            throw  sql_e;
        }
        catch (Exception e)
        {
            if (DEBUG || localDebug)
                e.printStackTrace();
            throw  new RemoteException(e.toString());
        }
        finally
        {
            try
                {  if (stmt != null)  stmt.close();  }
            catch (Exception e)
                {  e.printStackTrace();  }
            // The rollback releases the lock and discards partial work, then auto-commit returns
            // to its prior value; each step's failure is printed on its own so the other step
            // still runs.
            if (commit_off)
            {
                try
                    {  db.rollback();  }
                catch (Exception e)
                    {  e.printStackTrace();  }
                try
                    {  db.setAutoCommit(org_commit_state);  }
                catch (Exception e)
                    {  e.printStackTrace();  }
            }
        }
    }



    /**
     * Closes the connection once and drops the reference, so repeat calls and the later finalize
     * do nothing and every execute method afterwards throws RemoteException. If db.close throws,
     * the reference is kept and the error is only printed.
     */
    public void close()
    {
        try
        {
            if (db != null)
            {
                db.close();
                db = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
