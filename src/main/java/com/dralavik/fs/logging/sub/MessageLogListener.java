/*
 * Stores message-log items with a plain insert into the logs table rather than a stored call.
 * createItem builds the item from the map, parsing the detail level as an integer. insertItem
 * trims the message to the column size and writes the type, subtype, level, formatted time and
 * text.
 */
package com.dralavik.fs.logging.sub;

import com.dralavik.fs.logging.DetailLevel;
import com.dralavik.fs.logging.MessageLogItem;
import com.dralavik.fs.logging.MessageType;
import com.dralavik.fs.pub.IItem;
import com.dralavik.fs.util.DebugStream;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.ejb.CreateException;

public class MessageLogListener extends ActivityListener
{

  private final static String insertActivityItemSql = "insert into logs"+
                                                "(message_type,sub_type,detail_level,time_stamp,message) values" +
                                                "(?,?,?,?,?)";

  /**
   * The timestamp is stored as text in this pattern, including milliseconds and the time zone
   * name. A single formatter is shared by all calls on this listener instance.
   */
  private final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");

  /**
   * The maximum number of message characters that insertItem keeps.
   */
  private static final int MESSAGE_FIELD_SIZE = 4000;

  public MessageLogListener() throws CreateException
  {
    if (DEBUG) System.out.println("Message Log Listener Started");
  }

  protected void insertItem( Connection conn, IItem item) throws SQLException
  {
    MessageLogItem mlitem = (MessageLogItem)item;
    PreparedStatement ps = null;
    try
    {
      // truncate to the size of the message column
      String modmsg = mlitem.getConvertedMessage();
      // Example: a message of 4500 characters keeps only characters 0 to 3999, while one of 4000
      // or fewer is stored unchanged.
      if(modmsg.length() > MESSAGE_FIELD_SIZE )
          modmsg = modmsg.substring( 0, MESSAGE_FIELD_SIZE );

      ps = conn.prepareStatement( insertActivityItemSql);
      ps.setString( 1, mlitem.getMessageType().toString());
      ps.setString( 2, mlitem.getMessageSubtype());
      ps.setString( 3, mlitem.getDetailLevel().toString());
      // Calling toString on the formatted String returns the same text.
      ps.setString( 4, DATE_FORMAT.format( mlitem.getTimestamp()).toString());

      ps.setString( 5, modmsg);
      ps.execute();
    }
    finally
    {
      try { if (ps != null) ps.close(); } catch (SQLException sqlex){ sqlex.printStackTrace(DebugStream.debugLog()); }
    }
  }

  protected IItem createItem( HashMap params)
  {
    // detail_level must be present and a decimal integer, for example "3". Otherwise parseInt
    // throws NumberFormatException, which escapes onMessage because createItem runs outside its
    // try.
    MessageLogItem mlitem = new MessageLogItem( (String)params.get("ddn"),
                                                (String)params.get("product_name"),
                                                new MessageType( (String)params.get("msg_type")),
                                                (String)params.get("msg_subtype"),
                                                new DetailLevel( Integer.parseInt((String)params.get("detail_level"))),
                                                (String)params.get("converted_msg"));
    return mlitem;
  }

}
