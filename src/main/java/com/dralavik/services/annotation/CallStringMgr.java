/*
 * Builds, once at class load, one table of JDBC call-escape strings per database for the
 * annotation insert/update routine. getHashtable picks a table by numeric database type, and
 * StoredProcManager looks up "INSERTUPDATEANNOTATION" in it. Every variant has ten placeholders,
 * one for each of DataManager's nine inputs plus its one output.
 */
package com.dralavik.services.annotation;

import com.dralavik.services.log.Log;

import java.util.Hashtable;

class CallStringMgr implements com.dralavik.sql.sproc.CallStringMgr
{
  private final static String CATALOG_ID = "PDB";
  private static Hashtable oracleCallStrings = null;
  private static Hashtable sqlsvrCallStrings = null;
  private static Hashtable db2CallStrings = null;

  static
  {
    try
    {
      oracleCallStrings = new Hashtable();

      // The leading "? :=" receives the function result and is followed by nine argument
      // placeholders.
      oracleCallStrings.put("INSERTUPDATEANNOTATION", "{call ? := edx_dispute_annote.insert_update_annotation( ?,?,?,?,?,?,?,?,?)}");
    }
    catch (Exception e)
    {
      // A failure is logged under code 1 and the table is left empty or partly filled rather than
      // aborting class loading.
      Log.logError(CATALOG_ID,1);
    }

    sqlsvrCallStrings = null;

    try
    {
      sqlsvrCallStrings = new Hashtable();

      sqlsvrCallStrings.put("INSERTUPDATEANNOTATION", "{call EDX_DISPUTE_ANNOTE_insert_update_annotation (?,?,?,?,?,?,?,?,?,?)}");
    }
    catch (Exception e)
    {
      Log.logError(CATALOG_ID,1);
    }

    db2CallStrings = null;

    try
    {
      db2CallStrings = new Hashtable();

      db2CallStrings.put("INSERTUPDATEANNOTATION", "{call EDX_DISPUTE_ANNOTE.insert_update_annotation (?,?,?,?,?,?,?,?,?,?)}");
    }
    catch (Exception e)
    {
      Log.logError(CATALOG_ID,1);
    }
  }

  // 1 = Oracle, 2 = SQL Server, 3 = DB2
  public Hashtable getHashtable(int type)
  {
    // Any type other than 1, 2 or 3 yields null.
    if (type == 1) return oracleCallStrings;
    else if (type == 2) return sqlsvrCallStrings;
    else if (type == 3) return db2CallStrings;

    return null;
  }
}
