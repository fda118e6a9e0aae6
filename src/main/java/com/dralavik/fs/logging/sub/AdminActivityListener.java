/*
 * Builds an admin activity item from fields in the received map. It stores the item by running the
 * callable statement that ListenerDBStrings holds under "ADMIN", which takes nine positional
 * parameters.
 */
package com.dralavik.fs.logging.sub;

import com.dralavik.fs.logging.AdminActivityItem;
import com.dralavik.fs.pub.IItem;
import com.dralavik.fs.util.DebugStream;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import javax.ejb.CreateException;

public class AdminActivityListener extends ActivityListener
{

  public AdminActivityListener() throws CreateException
  {
    if (DEBUG) System.out.println("Admin Activity Listener started");
  }

  protected void insertItem( Connection conn, IItem item) throws SQLException
  {
    // The cast relies on the item having come from this class's createItem; any other item type
    // throws ClassCastException.
    AdminActivityItem aaitem = (AdminActivityItem)item;
    CallableStatement cls = null;
    try
    {
      // A new statement is prepared for each item and closed in finally, so a failed execute still
      // releases it. The SQLException itself passes up to onMessage, which logs it.
      cls = conn.prepareCall( ListenerDBStrings.get("ADMIN"));
      cls.setString( 1, null);           // ddn
      cls.setString( 2, aaitem.getActivityCode());
      cls.setString( 3, aaitem.getProductCode());
      cls.setString( 4, aaitem.getLoginId());
      // Parameters 5 and 6 both get the same instant: the item's timestamp, converted to a JDBC
      // Timestamp through its millisecond value.
      cls.setTimestamp( 5, new Timestamp( aaitem.getTimestamp().getTime()));
      cls.setTimestamp( 6, new Timestamp( aaitem.getTimestamp().getTime()));
      cls.setString( 7, aaitem.getFlexField1());
      cls.setString( 8, aaitem.getFlexField2());
      cls.setString( 9, aaitem.getCreatedBy());

      cls.execute();
    }
    finally
    {
      try { if (cls != null) cls.close(); } catch (SQLException sqlex){ sqlex.printStackTrace(DebugStream.debugLog()); }
    }
  }

  protected IItem createItem( HashMap params)
  {
    // Each map value is cast to String, and a missing key passes null on to the item.
    AdminActivityItem aaitem = new AdminActivityItem( (String)params.get("product_code"),
                                                      (String)params.get("activity_code"),
                                                      (String)params.get("login_id"),
                                                      (String)params.get("flex1"),
                                                      (String)params.get("flex2"),
                                                      (String)params.get("created_by"));
    return aaitem;
  }

}
