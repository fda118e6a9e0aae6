/*
 * Runs statements the caller has already prepared and bound, and returns their result sets. The
 * callable form registers a cursor out parameter and reads it back after execution, while the
 * prepared form simply runs a query. SQLExceptions are rethrown unchanged, and any other exception
 * is wrapped in a RemoteException carrying its text.
 */
package com.dralavik.sql.sproc;

import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class OracleStoredProcManager {
	private static final int ORA_CURSOR_TYPE = -10;
	
	public OracleStoredProcManager() {
	}

	public ResultSet executeBlockFetchCursor(CallableStatement cs,
											 SqlParamObject[] aInSqlParams,
											 SqlParamObject[] aOutSqlParams)
		throws SQLException, RemoteException {
		int iRetParamIdx = 0;
		ResultSet rs = null;
		
		try {
			int nofParams = aInSqlParams == null ? 0 : aInSqlParams.length;
			// The cursor out parameter goes in the slot right after the inputs: with three inputs
			// it is index 4, and with null inputs it is index 1.
			iRetParamIdx = nofParams + 1;
			cs.registerOutParameter(iRetParamIdx, ORA_CURSOR_TYPE);
			cs.execute();
			rs = (ResultSet) cs.getObject(iRetParamIdx);
			return rs;	
		}
		catch (SQLException sqlEx) {
			throw sqlEx;
		}
		catch (Exception ex) {
			throw new RemoteException(ex.toString());
		}
	}
	
	public ResultSet executeBlockFetchTable(PreparedStatement ps,
											SqlParamObject[] aInSqlParams,
											SqlParamObject[] aOutSqlParams)
		throws SQLException, RemoteException {
		ResultSet rs = null;
		
		try {
			return (ps.executeQuery());
		}
		catch (SQLException sqlEx) {
			throw sqlEx;
		}
		catch (Exception ex) {
			throw new RemoteException(ex.toString());
		}
	}
	
}
