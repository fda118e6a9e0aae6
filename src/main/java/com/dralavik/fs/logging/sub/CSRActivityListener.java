/*
 * Turns a received parameter map into a CSR activity item and stores it through the callable
 * statement that ListenerDBStrings holds under "CSR". The statement's thirteen positional
 * parameters are bound from the item's getters, in the order the call text expects.
 */
package com.dralavik.fs.logging.sub;

import com.dralavik.fs.logging.CSRActivityItem;
import com.dralavik.fs.pub.IItem;
import com.dralavik.fs.util.DebugStream;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import javax.ejb.CreateException;

public class CSRActivityListener extends ActivityListener
{

  public CSRActivityListener() throws CreateException
  {
    if (DEBUG) System.out.println("CSR Activity Listener started");
  }

  protected void insertItem( Connection conn, IItem item) throws SQLException
  {
    // Casts to CSRActivityItem; an item of any other type throws ClassCastException.
    CSRActivityItem csritem = (CSRActivityItem)item;
    CallableStatement cls = null;
    try
    {
      // The statement is prepared for each item and closed in finally. An SQLException from
      // execute propagates to onMessage in ActivityListener, which prints it to the debug log.
      cls = conn.prepareCall( ListenerDBStrings.get("CSR"));
      // The parameter index alone decides which column gets which value: DDN first, activity code
      // second, product code third. Because nearly every value is a string, swapping two of these
      // lines would still run and would store the values in the wrong columns.
      cls.setString( 1, csritem.getDDN());
      cls.setString( 2, csritem.getActivityCode());
      cls.setString( 3, csritem.getProductCode());
      cls.setString( 4, csritem.getAccount());
      // Both timestamp slots receive the same value, taken from the item's timestamp in
      // milliseconds.
      cls.setTimestamp( 5, new Timestamp( csritem.getTimestamp().getTime()));
      cls.setTimestamp( 6, new Timestamp( csritem.getTimestamp().getTime()));
      cls.setString( 7, csritem.getLoginId());
      cls.setString( 8, csritem.getBillID());
      cls.setString( 9, csritem.getComments());
      cls.setString( 10, csritem.getActivityStatus());
      cls.setString( 11, csritem.getFlexField1());
      cls.setString( 12, csritem.getFlexField2());
      cls.setString( 13, csritem.getCreatedBy());

      cls.execute();
    }
    finally
    {
      try { if (cls != null) cls.close(); } catch (SQLException sqlex){ sqlex.printStackTrace(DebugStream.debugLog()); }
    }
  }

  protected IItem createItem( HashMap params)
  {
    // The constructor's argument order differs from the binding order: product code comes before
    // activity code, and comments come after the flex fields. Each key must therefore land in its
    // matching constructor slot. A missing key gives null.
    CSRActivityItem csritem = new CSRActivityItem( (String)params.get("product_code"),
                                                   (String)params.get("activity_code"),
                                                   (String)params.get("ddn"),
                                                   (String)params.get("login_id"),
                                                   (String)params.get("account"),
                                                   (String)params.get("bill_id"),
                                                   (String)params.get("activity_status"),
                                                   (String)params.get("flex1"),
                                                   (String)params.get("flex2"),
                                                   (String)params.get("comments"),
                                                   (String)params.get("created_by"));
    return csritem;
  }

}
