/*
 * Runs SQL statements kept in a properties resource that is chosen by database type, binds the
 * caller's values, and copies result columns into SqlParamObject arrays. The constructor opens one
 * connection and loads the statement text. Each public execute method then calls a
 * getStaticPrepString overload, which closes the previous statement, prepares the new one in the
 * shared prepStmt field and binds inputs through setInputs. The matching x method runs whatever
 * prepStmt holds, and getOutputs or getResultSetOutputs convert the columns, turning SQL NULL into
 * the same sentinel values that setInputs turns back into NULL.
 */
package com.dralavik.sql.prepstmt;

import com.dralavik.fs.sql.ConnectionTypes;
import com.dralavik.fs.sql.DataSourceFactory;
import com.dralavik.sql.DBUtil;
import com.dralavik.sql.sproc.NoDataFoundException;
import com.dralavik.sql.sproc.SqlParamObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

/**
 * Runs prepared statements whose SQL is looked up by id in a
 * database specific properties file.
 */
public class PrepStmtMgr
{
    /**
     * The one statement the instance currently has open. Each prepare step closes and replaces it,
     * and it is set to null when lookup, preparing or binding fails, so the following execute step
     * fails too.
     */
    public PreparedStatement prepStmt = null;
    /**
     * Shared by all instances. Boolean.getBoolean is true only when the named system property is
     * set to "true", ignoring case, and either this flag or localDebug turns on console tracing.
     */
    private static boolean DEBUG = Boolean.getBoolean("com.dralavik.sql.sproc.debug");
    private boolean localDebug = false;
    /**
     * Null when the constructor failed or after close, which makes every execute method throw
     * RemoteException.
     */
    public Connection db;
    /**
     * One of the ConnectionTypes constants; it picks the properties resource and, in setInputs,
     * how CLOB values are bound.
     */
    private int dbType;
    /**
     * Maps statement ids to SQL text and is filled once by the constructor.
     */
    Properties prop = new Properties();
	
  /**
   * Opens the connection at once and holds it until close is called, so the owner of each instance
   * must close it.
   */
  public PrepStmtMgr(boolean debug)
  {
	localDebug = debug;
    try
    {		
      // get a database connection 
      db = DataSourceFactory.newDataSource().getConnection();
	  dbType = ConnectionTypes.getConnectionType(db);
	  InputStream is = null;
	  // Resource names are resolved relative to this class's package. For a type matching none of
	  // the three checks, is stays null and load throws, which lands in the catch below.
	  if(dbType == ConnectionTypes.DBTYPE_ORACLE) {
		is = this.getClass().getResourceAsStream("sql_oracle.properties");
	  }
	  if(dbType == ConnectionTypes.DBTYPE_DB2) {
		is = this.getClass().getResourceAsStream("sql_db2.properties");
	  }
	  if(dbType == ConnectionTypes.DBTYPE_SQLSERVER) {
		is = this.getClass().getResourceAsStream("sql_mssql.properties");
	  }
	  prop.load(is);

    }
    catch(Exception e)
    {
      System.out.println("PrepStmtMgr Constructor");
	  e.printStackTrace();
	  // Any failure, including a missing resource, closes the connection and leaves db null
	  // instead of propagating.
	  close();
    }
  }

  /**
   * Runs the statement with the given id as a query and returns the
   * requested column values.
   *
   * @param     procName id of the statement in the properties file
   * @param     inArgs array of input parameters
   * @param     outArgs array describing the columns to return
   * @return    the column values, or null if the query failed
   * @exception java.sql.SQLException
   * @exception NoDataFoundException
   * @exception java.rmi.RemoteException if there is no connection
   */
  public SqlParamObject[] executeFetch(String procName, SqlParamObject[] inArgs,SqlParamObject[] outArgs)
          throws java.sql.SQLException,
          NoDataFoundException,
					   java.rmi.RemoteException
  {
    // Tracing runs before the connection check, so it prints even when the call then throws.
    printCallInfo("PrepStmtMgr.executeFetch: "+procName,inArgs,outArgs);    

    if(db == null)
      throw new RemoteException("Connection is null");
	SqlParamObject[] rowOut;
	// Preparation and binding must come first because xFetch only runs what is already in
	// prepStmt; the returned SQL text is used just for tracing.
	rowOut=xFetch(getStaticPrepString(inArgs, procName), outArgs);
	return rowOut;
  }
	
   /**
   * Executes the delete statement with the given id.
   *
   */
  public void executeDelete(String procName, SqlParamObject[] inArgs)
          throws java.sql.SQLException,
          NoDataFoundException,
                 java.rmi.RemoteException
  {
	 
    if(db == null)
      throw new RemoteException("Connection is null");
    
	// An unknown id or a binding error leaves prepStmt null, and xDelete then reports that as
	// SQLException, the same way it reports statement failures.
	xDelete(getStaticPrepString(inArgs, procName));
	
  }

  /**
   * Returns every row as an array of SqlParamObject, one per outArgs entry, or null when there are
   * no rows, no outArgs, or the query fails.
   */
  public SqlParamObject[][] executeBlockFetch(String procName, SqlParamObject[] inArgs,SqlParamObject[] outArgs)
          throws java.sql.SQLException,
          NoDataFoundException,
				 java.rmi.RemoteException
  {
    printCallInfo("PrepStmtMgr.executeFetch: "+procName,inArgs,outArgs);

    if(db == null)
      throw new RemoteException("Connection is null");
    return xBlockFetch(getStaticPrepString(inArgs, procName), outArgs);
  }

	/**
	 * Like the other block fetch, but appends the clause stored under key to the procName SQL,
	 * with its last marker widened to fit the arguments from areaStartIndex onward.
	 */
	public SqlParamObject[][] executeBlockFetch(String procName, String key, SqlParamObject[] inArgs,SqlParamObject[] outArgs, int areaStartIndex)
          throws java.sql.SQLException,
          NoDataFoundException,
                 java.rmi.RemoteException
  {
    printCallInfo("PrepStmtMgr.executeFetch: "+procName,inArgs,outArgs);

    if(db == null)
      throw new RemoteException("Connection is null");
	SqlParamObject[][] rowOut;
	rowOut = xBlockFetch(getStaticPrepString(inArgs, procName, key, areaStartIndex), outArgs);
    return rowOut;
  }
	
	/**
	 * staticStr is only printed; the statement that runs is the one prepared beforehand in
	 * prepStmt.
	 */
	private void xDelete(String staticStr) throws SQLException
	{
		boolean rs = false;
		String resultString = staticStr;
		if(DEBUG || localDebug)
			System.out.println("xDelete:" + resultString);

			try {
				// The boolean from execute, which tells whether a result set came back, is only
				// used in the error message.
				rs = prepStmt.execute();
			}
			catch (Exception e) {
				System.out.println("in PrepStmtMgr xDelete()"+rs);
				e.printStackTrace();
				// Every failure, including a null prepStmt left by a failed prepare, is rethrown
				// as SQLException with the original as its cause.
				throw new SQLException(e.toString(), e);
			}

	}

	/**
	 * Returns the SQL text looked up for procName, or null when the id is unknown. It never
	 * throws: failures show only as prepStmt being null.
	 */
	private String getStaticPrepString(SqlParamObject[] inArgs, String procName)
  {
	int fromIndex = 1;
	String resultString = procName;
	try
	{	
			// Closing the previous statement also closes any result set it produced, so earlier
			// results must already have been copied out.
			DBUtil.closeStmt(prepStmt);
			resultString = prop.getProperty(procName);

			if(resultString==null)
			{
	  			throw new RemoteException("Invalid stored proc.id: "+procName+" for db: "+dbType);
			}
			// The statement is prepared before binding because setInputs writes into prepStmt.
			prepStmt = db.prepareStatement(resultString);
			setInputs(inArgs,fromIndex);
      }
      catch(Exception e){
		// Lookup and prepare failures land here; binding failures are caught inside setInputs,
		// which also nulls prepStmt.
		prepStmt = null;
		System.out.println("in PrepStmtMgr getStaticPrepString()");
		e.printStackTrace();
	  }
		  
	return resultString;
  }
	
		
	private String getStaticPrepString(SqlParamObject[] inArgs, String procName, String key, int areaStartIndex){
	int fromIndex = 1;
	String tmp = procName;
	String retStr = "";
	try
	{	
			DBUtil.closeStmt(prepStmt);
			tmp = prop.getProperty(procName);
			// A missing key leaves retStr null, so the substring work below throws and the catch
			// leaves prepStmt null.
			retStr = prop.getProperty(key);

			// replace the last marker of the keyed clause with one marker per remaining argument
			int argSize = inArgs.length - (areaStartIndex - 1);
			String construct = "" ; 
			// Builds argSize - 1 markers separated by commas, the last followed by " )". Example:
			// inArgs.length 5 and areaStartIndex 3 give argSize 3, so i runs 1 and 2 and construct
			// becomes "?,? )". With argSize 1 or less the loop does not run and construct stays
			// empty.
			for(int i=1; i<argSize;i++)
			{
				if(i != argSize-1){
					construct = construct + "?,";
				}
				else{
					construct = construct + "? )";
				}
			}
			// Cuts out the last "?" of the keyed clause together with the two characters after it,
			// and puts construct there. Example: "IN ( ? )" has its last marker at index 5, so
			// keeping "IN ( " and the text from index 8 (empty) gives "IN ( ?,? )". If fewer than
			// two characters follow the marker, substring throws and the catch handles it.
			String theReplace = retStr.substring(0, retStr.lastIndexOf("?")) + construct + retStr.substring(retStr.lastIndexOf("?") +3) ;

			// The procName SQL and the widened clause are joined with one space and bound together
			// from parameter index 1, so inArgs must follow all their markers in order.
			tmp = tmp + " " +theReplace;
			if(tmp==null)
			{
	  			throw new RemoteException("Invalid string : "+tmp+" for db: "+dbType);
			}
			prepStmt = db.prepareStatement(tmp);
			setInputs(inArgs,fromIndex);
			return tmp;
    }
    catch(Exception e){
		prepStmt = null;
		System.out.println("in PrepStmtMgr getStaticPrepString()");
		e.printStackTrace();
	}
		  
	return tmp;
	
		}
	
     /**
      * Returns only the first row's columns, or null when the query yields no row or fails,
      * because exceptions are printed and swallowed. The result set stays open until the statement
      * is closed at the next prepare or at close.
      */
     private SqlParamObject[] xFetch(String staticStr, SqlParamObject[] outArgs)
  {
    SqlParamObject[] results=null;
    ResultSet rs=null;

	String resultString = staticStr;
	if(DEBUG || localDebug)
      System.out.println("xFetch:" + resultString);
    try
    {
        rs = prepStmt.executeQuery();
		results=rs.next()?getOutputs(rs,outArgs):null;
    }
    catch(Exception e)
    {   

		System.out.println("in PrepStmtMgr xFetch()");
		e.printStackTrace();
	  
    }
    return results;
  }
	
	/**
	 * Works like xFetch, but every row is converted; failures are swallowed and give null.
	 */
	private SqlParamObject[][] xBlockFetch(String staticStr, SqlParamObject[] outArgs)
  {
    SqlParamObject[][] results=null;
    ResultSet rs=null;
	
	String resultString = staticStr;
	if(DEBUG || localDebug)
      System.out.println("xFetch:" + resultString);
    try
    {
        rs = prepStmt.executeQuery();
		results = getResultSetOutputs(rs,outArgs);
    }
    catch(Exception e)
    {   

		System.out.println("in PrepStmtMgr xBlockFetch()");
		e.printStackTrace();
	  
    }
    return results;
  }
	
	
  /**
   * Binds inArgs to the statement's parameter markers, starting at fromIndex.
   * Sentinel values (-1, -1000 ms, empty strings) are bound as SQL NULL.
   */
  private void setInputs(SqlParamObject[] inArgs, int fromIndex)
  {

    try
    {
      // A null inArgs binds nothing. The marker for element i is i + fromIndex, so with fromIndex
      // 1, element 0 goes to the first marker.
      for(int i=0; inArgs != null && i < inArgs.length; i++)
      {
		// Each value must be the wrapper class matching its sqlType, such as Integer for INTEGER.
		// A wrong class or a null numeric value throws and is caught below.
		switch(inArgs[i].sqlType)
    	{
         case Types.CHAR:
		 case Types.VARCHAR:
		 case Types.LONGVARCHAR:
			// Whitespace-only strings also count as empty and are bound as NULL, so blank text
			// cannot be stored through this path.
			if((inArgs[i].value==null) || ((String)inArgs[i].value).trim().length()==0)
      		  prepStmt.setNull(i+fromIndex,Types.VARCHAR);
			else
			  prepStmt.setString(i+fromIndex,(String)inArgs[i].value);
			      break;
         case Types.INTEGER:
			      if(((Integer)inArgs[i].value).intValue() ==-1)
      		  prepStmt.setNull(i+fromIndex,Types.INTEGER);
			      else
			        prepStmt.setInt(i+fromIndex,((Integer)inArgs[i].value).intValue());
             break;
		 case Types.TINYINT:
			if(((Byte)inArgs[i].value).byteValue() ==-1)
      		  prepStmt.setNull(i+fromIndex,Types.TINYINT);
			else
			  prepStmt.setByte(i+fromIndex,((Byte)inArgs[i].value).byteValue());
             break;
		 case Types.SMALLINT:
			if(((Short)inArgs[i].value).shortValue() ==-1)
      		  prepStmt.setNull(i+fromIndex,Types.SMALLINT);
			else
			  prepStmt.setShort(i+fromIndex,((Short)inArgs[i].value).shortValue());
             break;
		 case Types.BIGINT:
			if(((Long)inArgs[i].value).longValue() ==-1L)
      		  prepStmt.setNull(i+fromIndex,Types.BIGINT);
			else
			  prepStmt.setLong(i+fromIndex,((Long)inArgs[i].value).longValue());
             break;
		 case Types.FLOAT:
			if(((Float)inArgs[i].value).floatValue() ==-1.0F)
      		  prepStmt.setNull(i+fromIndex,Types.FLOAT);
			else
			  prepStmt.setFloat(i+fromIndex,((Float)inArgs[i].value).floatValue());
            break;
		 case Types.DOUBLE:
			if(((Double)inArgs[i].value).doubleValue() ==-1.0)
      		  prepStmt.setNull(i+fromIndex,Types.DOUBLE);
			else
			  prepStmt.setDouble(i+fromIndex,((Double)inArgs[i].value).doubleValue());
            break;
		 case Types.DATE:
			// A time of -1000 ms is the same marker getOutputs produces for a NULL date, so a
			// value read through this class can be written back as NULL.
			if(((Date)inArgs[i].value).getTime() ==-1000L)
      		  prepStmt.setNull(i+fromIndex,Types.TIME);
			else
              prepStmt.setDate(i+fromIndex,(Date)inArgs[i].value);
             break;
		 case Types.TIMESTAMP:
			if(((Timestamp)inArgs[i].value).getTime() ==-1000L)
      		  prepStmt.setNull(i+fromIndex,Types.TIMESTAMP);
			else
              prepStmt.setTimestamp(i+fromIndex,(Timestamp)inArgs[i].value);
            break;
		 case Types.CLOB:
			if((inArgs[i].value==null) || ((String)inArgs[i].value).trim().length()==0)
      		  prepStmt.setNull(i+fromIndex,Types.VARCHAR);
			else{
				// Oracle gets the text as a character stream with its length; SQL Server and DB2
				// get it through setString.
				if(dbType == ConnectionTypes.DBTYPE_ORACLE){
					Reader reader = null;
					try{
						reader = new StringReader((String)inArgs[i].value);
						prepStmt.setCharacterStream(i+fromIndex,reader,((String)inArgs[i].value).length());
					}
					finally{
						if(reader!=null){
							try{
							reader.close();
								}    
							catch(Exception e){
								System.out.println("in PrepStmtMgr setInputs()");
								e.printStackTrace();
							}
						}
					}
				}		 
				else if(dbType == ConnectionTypes.DBTYPE_SQLSERVER){
				  prepStmt.setString(i+fromIndex,(String)inArgs[i].value );
				}
				else if(dbType == ConnectionTypes.DBTYPE_DB2){
				  prepStmt.setString(i+fromIndex,(String)inArgs[i].value );
				}
				else {
                // Any other database type stops binding here; prepStmt is then set to null in the
                // catch below.
                throw new RemoteException("Invalid db type ("+dbType+")");
				}
			}	
             break;
	     default:
		 // Only the types listed above can be bound; any other sqlType ends binding.
		 throw new RemoteException("Invalid Sql type");
        }
      }
    }
    catch(Exception e){
		// Nulling the statement makes the pending execute fail rather than run with partly bound
		// parameters.
		prepStmt = null;
		System.out.println("in PrepStmtMgr setInputs()");
		e.printStackTrace();
	}

  }

  /**
   * Reads the current row, taking column i+1 for outArgs[i], so outArgs must list the selected
   * columns in order. Name and type are copied from outArgs, and only the value comes from the
   * row.
   */
  private SqlParamObject[] getOutputs(ResultSet rs, SqlParamObject[] outArgs)
      throws java.sql.SQLException,java.rmi.RemoteException
  {
    // A null outArgs yields an empty array rather than null.
    int numArgs=(outArgs==null?0:outArgs.length);
    int offset=1;
    if(DEBUG || localDebug)
      System.out.println("---Results---");
    SqlParamObject[] result=new SqlParamObject[numArgs];
    for(int i=0; i < numArgs; i++)
    {
      result[i]=new SqlParamObject();
      result[i].name=outArgs[i].name;
      result[i].sqlType=outArgs[i].sqlType;

      switch(result[i].sqlType)
      {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
          // wasNull refers to the last column read, so it is checked right after each getter; NULL
          // text comes back as "".
          result[i].value=rs.getString(offset+i);
	      if(rs.wasNull())
	      result[i].value="";
		break;
        case Types.TINYINT:
          result[i].value=new Byte(rs.getByte(offset+i));
	      if(rs.wasNull())
	      result[i].value=new Byte((byte)-1);
          break;
        case Types.INTEGER:
          result[i].value=new Integer(rs.getInt(offset+i));
	      if(rs.wasNull())
	      result[i].value=new Integer(-1);
          break;
        case Types.SMALLINT:
          result[i].value=new Short(rs.getShort(offset+i));
	      if(rs.wasNull())
	      result[i].value=new Short((short)-1);
          break;
        case Types.BIGINT:
          result[i].value=new Long(rs.getLong(offset+i));
	      if(rs.wasNull())
	      result[i].value=new Long(-1L);
          break;
        case Types.FLOAT:
          result[i].value=new Float(rs.getFloat(offset+i));
	      if(rs.wasNull())
	      result[i].value=new Float(-1.0F);
          break;
        case Types.DOUBLE:
          result[i].value=new Double(rs.getDouble(offset+i));
	      if(rs.wasNull())
	      result[i].value=new Double(-1.0);
          break;
        case Types.DATE:
          result[i].value=rs.getDate(offset+i);
	      if(rs.wasNull())
	      result[i].value=new Date(-1000L);
          break;
        case Types.TIMESTAMP:
          result[i].value=rs.getTimestamp(offset+i);
	      if(rs.wasNull())
	      result[i].value=new Timestamp(-1000L);
          break;
       case Types.CLOB:
			// A null Clob becomes "", matching the empty string that setInputs binds as NULL.
			Clob tempClob = rs.getClob(offset+i);
		    if(tempClob==null){
				result[i].value="";
			}
		  else{
			  Reader reader=null;	
			  try{	
				  reader = tempClob.getCharacterStream();
				  StringBuffer strOut = new StringBuffer();
				  int line;
				  // Reads one char at a time until the stream returns -1, so the whole CLOB is
				  // held in memory.
				  while ((line=reader.read()) != -1){
				  		strOut.append((char)line);
				  }
				  result[i].value = strOut.toString();
			  } 
			  catch (IOException io) {
	  			// A read failure becomes RemoteException and ends the conversion; xFetch catches
	  			// it and returns null.
	  			throw new RemoteException(io.toString());
			  }
			 finally{
					try{
					  if(reader!=null){
						reader.close();
					  }
					}
					catch(Exception e){
						System.out.println("in PrepStmtMgr getOutputs()");
						e.printStackTrace();
					}
			  }
		}
    	break;
        default:
            throw new RemoteException("Invalid Sql type");
      }
      if(DEBUG || localDebug)
        System.out.println(result[i]);
    }
    if(DEBUG || localDebug)
      System.out.println("---End Results---");
    return result;
  }
	
	/**
	 * Returns rows in result order, with columns mapped as in getOutputs, or null when outArgs is
	 * empty or no row exists.
	 */
	private SqlParamObject[][] getResultSetOutputs(ResultSet rs, SqlParamObject[] outArgs)
		throws java.sql.SQLException,java.rmi.RemoteException
	{
	int row=0;
	SqlParamObject[][] results=null;
    int numArgs=(outArgs==null?0:outArgs.length);

	
	// When no columns are requested, the result set is not read at all.
	if(numArgs<1)
	{
		return results;
	}
	
    if(DEBUG || localDebug)
      System.out.println("---Results---");
	
	// Values are collected flat, row after row, because the row count is unknown until the cursor
	// is exhausted.
	Vector resultSet=new Vector();

    while(rs.next())
	{
		if(DEBUG || localDebug)
      		System.out.println("Row: "+(row+1)); 
      	for(int i=0; i < numArgs; i++)
      	{
      		SqlParamObject temp=new SqlParamObject();
      		temp.name=outArgs[i].name;
      		temp.sqlType=outArgs[i].sqlType;

      		switch(temp.sqlType){
        	  case Types.CHAR:
        	  case Types.VARCHAR:
        	  case Types.LONGVARCHAR:
	        	  temp.value=rs.getString(i+1);
	        	  if(rs.wasNull()){
	            	temp.value="";
	            }
	          	
	          	break;
        	  case Types.TINYINT:
	          	  temp.value=new Byte(rs.getByte(i+1));
	          	  if(rs.wasNull())
	         		  temp.value=new Byte((byte)-1);
	          	  break;
		      case Types.INTEGER:
	          	  temp.value=new Integer(rs.getInt(i+1));
	          	  if(rs.wasNull()){
	        		  temp.value=new Integer(-1);
	          	  }
	          	  break;
	          	case Types.SMALLINT:
	          	temp.value=new Short(rs.getShort(i+1));
	          	if(rs.wasNull())
	          	temp.value=new Short((short)-1);
	          	break;
	          	case Types.BIGINT:
	          	temp.value=new Long(rs.getLong(i+1));
	          	if(rs.wasNull()){
	          		temp.value=new Long(-1L);
	          	}
	          	break;
	          	case Types.FLOAT:
	          	temp.value=new Float(rs.getFloat(i+1));
	          	if(rs.wasNull())
	          	temp.value=new Float(-1.0F);
	          	break;
	          	case Types.DOUBLE:
	          	temp.value=new Double(rs.getDouble(i+1));
	          	if(rs.wasNull())
	          	temp.value=new Double(-1.0);
	          	break;
	          	case Types.DATE:
	          	temp.value=rs.getDate(i+1);
	          	if(rs.wasNull())
	          	temp.value=new Date(-1000L);
	          	break;
	          	case Types.TIMESTAMP:
	          	temp.value=rs.getTimestamp(i+1);
	          	if(rs.wasNull())
	          	temp.value=new Timestamp(-1000L);
	          	break;
				case Types.CLOB:
		        Reader reader=null;
		        try{
	          		reader = (Reader)rs.getCharacterStream(i+1);
	          		// After getCharacterStream, wasNull tells whether the CLOB column is NULL; in
	          		// that case the stream is not read and the value is "".
	          		if(!rs.wasNull()){
		          		StringBuffer strOut = new StringBuffer();
		          	    int line;
		          	    while((line=reader.read())!= -1){
		          			strOut.append((char)line);
		          		}
		          		temp.value = strOut.toString();
					}
					else {
	         			temp.value = "";
	          		}
		        }
				catch (IOException io) {
	  				throw new RemoteException(io.toString());
				}
		        finally{
					try{
					  if(reader!=null){
						reader.close();
					  }
					}
					catch(Exception e){
						System.out.println("in PrepStmtMgr getResultSetOutputs()");
						e.printStackTrace();
					}
		        }
	       		break;
	      default:
	        throw new RemoteException("Invalid Sql type");
      		}
      		resultSet.add(temp);
      		if(DEBUG || localDebug)
      			System.out.println(temp); 
      	}
      	if(DEBUG || localDebug)
      		System.out.println("End of Row: "+(row+1)); 
		row++;
	}
	
    if(DEBUG || localDebug)
      System.out.println("---End Results---");
	
	if(row==0)
		return null;
		
	// The array is sized only after all rows have been counted.
	results=new SqlParamObject[row][numArgs];
	
	for(int k=0; k<results.length; k++)
	{
		for(int m=0; m<numArgs; m++)
		{
			// The flat index is the row times the column count, plus the column. Example: with 3
			// columns, row 1 column 2 is element 1*3+2 = 5.
			results[k][m] = (SqlParamObject)resultSet.elementAt(k*numArgs+m);
		}
	}
    return results;
	}

  /**
   * Prints the call name and both argument lists only when tracing is on.
   */
  private void printCallInfo(String name, SqlParamObject[] inArgs, SqlParamObject[] outArgs)
  {
    if(DEBUG || localDebug)
    {
      System.out.println(name);
      System.out.println("---Inputs---");
      for(int i=0; inArgs != null && i < inArgs.length; i++)
        System.out.println(inArgs[i]);
      System.out.println("---End Inputs---");
      System.out.println("---Outputs---");
      for(int i=0; outArgs != null && i < outArgs.length; i++)
        System.out.println(outArgs[i]);
      System.out.println("---End Outputs---");
    }
  }
  
  	/**
  	 * Afterwards both fields are null, so any execute method throws RemoteException; failures
  	 * while closing are only printed.
  	 */
  	public void close(){
	// Close the last statement, with its result set, and the connection
	try{
		 DBUtil.closeStmt(prepStmt);
		 prepStmt = null;
		 if (db != null){
			db.close();
			db=null;
		 }	
    }
    catch(Exception e){
		System.out.println("in PrepStmtMgr close()");
		e.printStackTrace();
	}	  
  }

}
