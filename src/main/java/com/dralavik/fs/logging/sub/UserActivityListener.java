/*
 * Turns a received map into a user activity item and stores it through the "USER" callable
 * statement from ListenerDBStrings. insertItem differs from its sibling listeners in treating one
 * database error as a skip. When the error message contains the code 1403, it prints a notice
 * naming the DDN and returns normally instead of rethrowing.
 */
package com.dralavik.fs.logging.sub;

import com.dralavik.fs.logging.UserActivityItem;
import com.dralavik.fs.pub.IItem;
import com.dralavik.fs.util.DebugStream;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import javax.ejb.CreateException;

public class UserActivityListener extends ActivityListener
{

  public UserActivityListener() throws CreateException
  {
    if (DEBUG) System.out.println("User Activity Listener started");
  }

  protected void insertItem( Connection conn, IItem item) throws SQLException
  {
    UserActivityItem uaitem = (UserActivityItem)item;
    CallableStatement cls = null;
    try
    {
      // The statement is prepared for each item and closed in finally, including on the early
      // return from the catch block.
      cls = conn.prepareCall( ListenerDBStrings.get("USER"));
      cls.setString( 1, uaitem.getDDN());
      cls.setString( 2, uaitem.getActivityCode());
      cls.setString( 3, uaitem.getProductCode());
      cls.setString( 4, uaitem.getApplication());
      cls.setString( 5, uaitem.getAccount());
      // Parameters 6 and 7 both receive the item's single timestamp, converted through its
      // millisecond value.
      cls.setTimestamp( 6, new Timestamp( uaitem.getTimestamp().getTime()));
      cls.setTimestamp( 7, new Timestamp( uaitem.getTimestamp().getTime()));
      cls.setString( 8, uaitem.getLoginId());
      cls.setString( 9, uaitem.getBillID());
      // The processed count is bound as a primitive int parsed in createItem.
      cls.setInt( 10, uaitem.getProcessedCount());
      cls.setString( 11, uaitem.getFlexField1());
      cls.setString( 12, uaitem.getFlexField2());
      cls.setString( 13, uaitem.getCreatedBy());
      cls.execute();
    }
    catch (SQLException sqlex)
    {
      // After a match, the return inside catch still runs the finally block, so the statement is
      // closed. onMessage then sees a normal completion and writes nothing to the debug log.
      if ( isNoDataFound( sqlex))
      {
        System.out.println("User Activity Listener: DDN "+uaitem.getDDN()+" doesn't exist.");
        return;
      }
      // Any other SQLException is rethrown unchanged to onMessage, which prints it to the debug
      // log.
      throw sqlex;
    }
    finally
    {
      try { if (cls != null) cls.close(); } catch (SQLException sqlex){ sqlex.printStackTrace(DebugStream.debugLog()); }
    }
  }

  // error 1403: no data found
  private boolean isNoDataFound( SQLException sqlex)
  {
    // The match is a plain substring search of the message text, so the digits 1403 count anywhere
    // in it. For example, text containing 14030 matches too.
    if ( sqlex != null &&
         sqlex.getMessage().indexOf("1403") > -1)
    {
      return true;
    }
    return false;
  }

  protected IItem createItem( HashMap params)
  {
    // processed_count must be a numeric string. parseInt throws on null or non-digits before any
    // connection is borrowed, and that exception leaves onMessage.
    UserActivityItem uaitem = new UserActivityItem( (String)params.get("ddn"),
                                                    (String)params.get("product_code"),
                                                    (String)params.get("activity_code"),
                                                    (String)params.get("application"),
                                                    (String)params.get("login_id"),
                                                    (String)params.get("account"),
                                                    (String)params.get("bill_id"),
                                                    Integer.parseInt((String)params.get("processed_count")),
                                                    (String)params.get("flex1"),
                                                    (String)params.get("flex2"),
                                                    (String)params.get("created_by"));
    return uaitem;
  }

}
