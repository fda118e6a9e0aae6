/*
 * Base for listeners that turn a received parameter map into an item and write it to the database.
 * onMessage calls the subclass's createItem, borrows a connection from the data source built in
 * the constructor, hands both to insertItem, and closes the connection afterwards.
 */
package com.dralavik.fs.logging.sub;

import com.dralavik.fs.pub.IItem;
import com.dralavik.fs.sql.DataSourceFactory;
import com.dralavik.fs.sub.FSListener;
import com.dralavik.fs.util.DebugStream;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.ejb.CreateException;
import javax.sql.DataSource;

//==============================================================================
/**
* Each of the abstract listeners implements onMessage so that we have the
* database insertion bits ready to go for any listener.
*/
//==============================================================================

public abstract class ActivityListener extends FSListener
{
  /**
   * Read once, when the class loads, from a JVM system property; it is true only when that
   * property is set to "true".
   */
  protected static final boolean DEBUG = Boolean.getBoolean("com.dralavik.fs.logging.sub.debug");

  private DataSource ds;

  public ActivityListener() throws CreateException
  {
    ds =  DataSourceFactory.newDataSource();
  }

  /**
   * createItem runs before the try block, so an exception it throws (such as a bad number in the
   * map) leaves this method. Failures in getting the connection or inserting the item are only
   * printed to the debug log and are not rethrown.
   */
  public final void onMessage( HashMap params)
  {
    IItem item = createItem( params);
    Connection con = null;
    try
    {
      con = ds.getConnection();
      insertItem( con, item);
    }
    catch (Exception ex)
    {
      ex.printStackTrace(DebugStream.debugLog());
    }
    finally
    {
      // Closing in finally releases the connection even when insertItem throws. A failure while
      // closing is logged without replacing the earlier outcome.
      try { if (con != null) con.close(); } catch (SQLException sqlex){ sqlex.printStackTrace(DebugStream.debugLog()); }
    }
  }

  protected abstract void insertItem( Connection conn, IItem item) throws SQLException;

  protected abstract IItem createItem( HashMap params);

}
