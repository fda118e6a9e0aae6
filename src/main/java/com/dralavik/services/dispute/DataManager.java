/*
 * Writes one DisputeItem to the database through StoredProcManager under the key "INSERTDISPUTE",
 * which it resolves with this package's CallStringMgr. It binds ten VARCHAR inputs in a fixed
 * order and one VARCHAR output. The manager is closed in the finally block on both success and
 * failure, and exceptions propagate to the caller.
 */
package com.dralavik.services.dispute;

import com.dralavik.sql.sproc.SqlParamObject;
import com.dralavik.sql.sproc.StoredProcManager;

import java.sql.Types;

public class DataManager
{
  private static boolean DEBUG = Boolean.getBoolean("com.dralavik.services.dispute.debug");

  /**
    * Store the dispute data into database
    * @param item the dispute to store
    */
  public void store(DisputeItem item)
    throws Exception
    {
    StoredProcManager sproc = null;
    SqlParamObject[] params = null;
    SqlParamObject[] outParams = null;

    try
      {
      sproc = new StoredProcManager(DEBUG);

      // Binding is positional: index 0 is the dispute id and index 9 is created by. Reordering
      // these entries shifts every value into the wrong routine argument.
      params = new SqlParamObject[10];
      params[0] = new SqlParamObject("dispute id", Types.VARCHAR, item.getDisputeID());
      params[1] = new SqlParamObject("ddn", Types.VARCHAR, item.getDDN());
      params[2] = new SqlParamObject("docid", Types.VARCHAR, item.getDocID());
      params[3] = new SqlParamObject("detailid", Types.VARCHAR, item.getDetailID());
      params[4] = new SqlParamObject("state", Types.VARCHAR, item.getState());
      params[5] = new SqlParamObject("disputed column", Types.VARCHAR, item.getDisputedColumn());
      params[6] = new SqlParamObject("adjusted value", Types.VARCHAR, item.getAdjustedValue());
      params[7] = new SqlParamObject("comments", Types.VARCHAR, item.getComments());
      // The expiration date is always bound as null; DisputeItem has no such field.
      params[8] = new SqlParamObject("expiration date", Types.VARCHAR, null);
      params[9] = new SqlParamObject("created by", Types.VARCHAR, item.getCreateBy());

      outParams = new SqlParamObject[1];
      // The return code is not examined after the call.
      outParams[0] = new SqlParamObject("return code", Types.VARCHAR, null);

      sproc.executeFunc(new CallStringMgr(),"INSERTDISPUTE", params, outParams);
      }
    finally
      {
      // sproc is null only when the StoredProcManager constructor threw.
      if(sproc != null)
        { sproc.close(); }
      }
    }
  }
