/*
 * Converts a map of system batch details into a system activity item and stores it through the
 * callable statement that ListenerDBStrings holds under "SYSTEM". Unlike the other listeners, it
 * carries separate start and end times plus integer batch and processed counts, all parsed from
 * strings in createItem.
 */
package com.dralavik.fs.logging.sub;

import com.dralavik.fs.logging.SystemActivityItem;
import com.dralavik.fs.pub.IItem;
import com.dralavik.fs.util.DebugStream;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import javax.ejb.CreateException;

public class SystemActivityListener extends ActivityListener
{

  public SystemActivityListener() throws CreateException
  {
    if (DEBUG) System.out.println("System Activity Listener started");
  }

  protected void insertItem( Connection conn, IItem item) throws SQLException
  {
    SystemActivityItem saitem = (SystemActivityItem)item;
    CallableStatement cls = null;
    try
    {
      // The statement is prepared for each item and closed in finally. An execute failure passes
      // up to onMessage, which logs it.
      cls = conn.prepareCall( ListenerDBStrings.get("SYSTEM"));
      cls.setString( 1, saitem.getDDN());
      cls.setString( 2, saitem.getActivityCode());
      cls.setString( 3, saitem.getProductCode());
      cls.setString( 4, saitem.getAccount());
      // Start and end are the millisecond values parsed in createItem and are bound as two
      // distinct timestamps. For example, a start of 1000 and an end of 61000 span one minute.
      cls.setTimestamp( 5, new Timestamp( saitem.getStartTime()));
      cls.setTimestamp( 6, new Timestamp( saitem.getEndTime()));
      // setInt binds the parsed primitive value, so this method never sends SQL NULL for the batch
      // id or the processed count.
      cls.setInt( 7, saitem.getBatchId());
      cls.setString( 8, saitem.getBillID());
      cls.setInt( 9, saitem.getProcessedCount());
      cls.setString( 10, saitem.getActivityStatus());
      cls.setString( 11, saitem.getFlexField1());
      cls.setString( 12, saitem.getFlexField2());
      cls.setString( 13, saitem.getCreatedBy());

      cls.execute();
    }
    finally
    {
      try { if (cls != null) cls.close(); } catch (SQLException sqlex){ sqlex.printStackTrace(DebugStream.debugLog()); }
    }
  }

  protected IItem createItem( HashMap params)
  {
    // batch_id, processed_count, start_time and end_time must all be present and numeric. "42"
    // becomes 42, but null or "" makes parseInt or parseLong throw NumberFormatException before
    // any connection is taken, and onMessage does not catch it. The times use parseLong, so epoch
    // milliseconds beyond the int range still fit.
    SystemActivityItem saitem = new SystemActivityItem( (String)params.get("ddn"),
                                                        (String)params.get("product_code"),
                                                        (String)params.get("activity_code"),
                                                        Integer.parseInt((String)params.get("batch_id")),
                                                        (String)params.get("account"),
                                                        (String)params.get("bill_id"),
                                                        Integer.parseInt((String)params.get("processed_count")),
                                                        (String)params.get("activity_status"),
                                                        (String)params.get("flex1"),
                                                        (String)params.get("flex2"),
                                                        Long.parseLong((String)params.get("start_time")),
                                                        Long.parseLong((String)params.get("end_time")),
                                                        (String)params.get("created_by"));
    return saitem;
  }

}
