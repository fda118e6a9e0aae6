/*
 * Writes one AnnotationItem to the database through StoredProcManager under the key
 * "INSERTUPDATEANNOTATION", which it resolves with this package's CallStringMgr. It binds nine
 * VARCHAR inputs in a fixed order and one VARCHAR output. The manager is closed in the finally
 * block whether the call succeeds or throws, and every exception goes back to the caller.
 */
package com.dralavik.services.annotation;

import com.dralavik.sql.sproc.SqlParamObject;
import com.dralavik.sql.sproc.StoredProcManager;

import java.sql.Types;

public class DataManager
{

  /**
   * Boolean.getBoolean is true only when the system property is set to "true", ignoring case. It
   * is read once when the class loads.
   */
  private static boolean DEBUG = Boolean.getBoolean("com.dralavik.services.annotation.debug");

  /**
    * Store the annotation data into database
    * @param item the annotation to store
    */
  public void store(AnnotationItem item)
    throws Exception
    {
    StoredProcManager sproc = null;
    SqlParamObject[] params = null;
    SqlParamObject[] outParams = null;

    try
      {
      sproc = new StoredProcManager(DEBUG);

      // Binding is by position: index 0 is the annotation id and index 8 is updated by, matching
      // the nine argument placeholders in the call strings.
      params = new SqlParamObject[9];
      params[0] = new SqlParamObject("annotation id", Types.VARCHAR, item.getAnnotationID());
      params[1] = new SqlParamObject("ddn", Types.VARCHAR, item.getDDN());
      params[2] = new SqlParamObject("docid", Types.VARCHAR, item.getDocID());
      params[3] = new SqlParamObject("detailid", Types.VARCHAR, item.getDetailID());
      params[4] = new SqlParamObject("userid", Types.VARCHAR, item.getUserID());
      params[5] = new SqlParamObject("code", Types.VARCHAR, item.getCode());
      params[6] = new SqlParamObject("text", Types.VARCHAR, item.getText());
      params[7] = new SqlParamObject("created by", Types.VARCHAR, item.getCreateBy());
      params[8] = new SqlParamObject("updated by", Types.VARCHAR, item.getUpdatedBy());

      outParams = new SqlParamObject[1];
      // The output value is not read after the call.
      outParams[0] = new SqlParamObject("output", Types.VARCHAR, null);

      sproc.executeFunc(new CallStringMgr(),"INSERTUPDATEANNOTATION", params, outParams);
      }
    finally
      {
      // sproc is null here only when the StoredProcManager constructor itself threw.
      if(sproc != null)
        { sproc.close(); }
      }
    }
  }
