package com.dralavik.jndi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.SearchControls;

/**
 * Buffers results in batches of up to BATCHSIZE. Subclasses override fetchNext to build one
 * element per row and signal the end of the rows by throwing NoSuchElementException.
 */
public class ResultSetEnumeration extends AbstractNamingEnumeration2 {

  protected Connection conn;

  protected Statement stmt;
  protected ResultSet rs;

  protected SearchControls searchControls;

  /**
   * The number of results left not to be returned including the buffer. This
   * number is initialized to searchControls.getCountLimit() or Long.MAX_VALUE
   * if countLimit=0.
   */
  private long count;

  /**
   * The index of next element in the buffer to be returned.
   */
  private int idx;

  /**
   * One past the last index in the buffer that has been filled.
   */
  private int max;

  /**
   * The next batch of elements to return.
   * length of buffer is min(count, batchsize)
   */
  private Object[] buffer;

  public ResultSetEnumeration(Hashtable env, Connection conn, PreparedStatement stmt)
         throws NamingException, SQLException {
    this(env, conn, stmt, new SearchControls());
  }

  public ResultSetEnumeration(Hashtable env, Connection conn, PreparedStatement stmt, SearchControls searchControls)
         throws NamingException, SQLException {

    this.searchControls = searchControls;

    // A count limit of 0 means no limit. count goes down as each row enters the buffer, so 0 later
    // means the limit was reached.
    this.count = searchControls.getCountLimit();
    if (count == 0) {
      count = Long.MAX_VALUE;
    }

    this.max = 0;
    this.idx = 0;

    // For example, the default batch size of 200 with a count limit of 5 gives a 5-slot buffer.
    // The cast holds because the batch size is itself an int.
    this.buffer = new Object[(int)Math.min(getBatchSize(env), count)];

    int timeLimit = searchControls.getTimeLimit();
    // Only a positive limit is passed to the statement; 0 leaves the driver default.
    if (timeLimit > 0 && timeLimit < Integer.MAX_VALUE) {
      stmt.setQueryTimeout(timeLimit);
    }

    this.conn = conn;
    this.stmt = stmt;

    this.rs = stmt.executeQuery();
  }

  private int getBatchSize(Hashtable env) throws NamingException {
    Object batch = env.get(Context.BATCHSIZE);
    if (batch == null) {
      // Default when Context.BATCHSIZE is not in the environment.
      return 200;
    }
    else {
      int size;
      try {
        size = Integer.parseInt(batch.toString());
      } catch (NumberFormatException e) {
        NamingException namingEx = new ConfigurationException(Context.BATCHSIZE);
        namingEx.setRootCause(e);
        throw namingEx;
      }
      if (size < 2) {
        // There isn't any point in a batchsize of less than 2.
        throw new ConfigurationException(Context.BATCHSIZE);
      }
      return size;
    }
  }

  public void close() throws NamingException {


    Object context;
    // Elements still buffered but never returned are closed if they are Contexts; other elements
    // and failed closes are skipped.
    while (idx < max) {
      context = buffer[idx];
      buffer[idx++] = null;
      try {
        ((Context)context).close();
      } catch (ClassCastException notContext) {
        // ignore and try to close next
      } catch (NamingException noClose) {
        // ignore and try to close the next
      }
    }

    super.close();
  }

  /**
   * The result set and statement are always closed; the connection only when conn is true. Each
   * field is nulled even if its close fails, so a second call does nothing. Only the first
   * SQLException is reported, wrapped in a NamingException.
   */
  public void close(boolean conn) throws NamingException
  {
    SQLException sqlEx = null;
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException e) {
        sqlEx = e;
      } finally {
        rs = null;
      }
    }
    if (stmt != null) {
      try {
        stmt.close();
      } catch (SQLException e) {
        if (sqlEx == null) {
          sqlEx = e;
        }
      } finally {
        stmt = null;
      }
    }
    if (this.conn != null && conn) {
      try {
        this.conn.close();
      } catch (SQLException e) {
        if (sqlEx == null) {
          sqlEx = e;
        }
      } finally {
        this.conn = null;
      }
    }

    if (sqlEx != null) {
      NamingException namingEx = new NamingException();
      namingEx.setRootCause(sqlEx);
      throw namingEx;
    }
  }

  protected void finalize() throws Throwable {
    try {
      close();
    } finally {
      super.finalize();
    }
  }

  public final boolean hasMore() throws NamingException {

    // Refill only once the buffer is drained and the result set is still open.
    if (rs != null && idx == max) { // we need to get some more elements
      fetch();
    }

    return max > idx;
  }

  public final Object next() throws NamingException {

    if (rs != null && idx == max) { // we need to get some more elements
       fetch();
    }

    if (max == idx) { // nothing left in the buffer

       // Running out because of the count limit is reported differently from reaching the end of
       // the rows.
       if (count == 0) { // the count limit was reached
         throw new SizeLimitExceededException();
    }

    else {
         // the result set is exhausted or was closed after an error
         throw new NoSuchElementException();
       }
    }

    // Get next element

    Object result = buffer[idx];
    // Clear the slot so the buffer holds no reference to returned elements.
    buffer[idx++] = null;

    return result;
  }

  /**
   * Peeks at the next element in the enumeration.
   */
  public final Object peek() throws NamingException {

    if (rs != null && idx == max) { // we need to get some more elements
       fetch();
    }

    // Returns null at the end, so a null element cannot be told from the end.
    return (max == idx ? null : buffer[idx]);
  }

  protected void fetch() throws NamingException {
    if (rs == null) {
      // no ResultSet set - nothing to fetch.
      return;
    }

    max = 0;
    idx = 0;

    try {
      while(max < buffer.length && count > 0) {
        buffer[max] = fetchNext();
        max++;
        count--;
      }

    } catch (NamingException e) {
      // Some error occurred getting an element.
      // Close the enumeration and rethrow the exception.
      try {
        // Closes the result set and statement but leaves the connection open.
        close(false);
      } catch (NamingException e2) {
        // Ignore this close exception
      }
      // Propagate the exception
      throw e;
    } catch (SQLException e) {
      // Some error occurred getting an element.
      // Close the enumeration and rethrow the exception.
      try {
        close(false);
      } catch (NamingException e2) {
         // Ignore this close exception
      }
      // Propagate the exception
      NamingException namingEx = new NamingException();
      namingEx.setRootCause(e);
      throw namingEx;
    } catch (NoSuchElementException endOfResultSet) {
      try {
        close(false);
      } catch (NamingException e) {
        // Ignore this close exception
        // in this case it was at end of
        // resultset.
      }
    }
  }

  protected Object fetchNext()
      throws NamingException, SQLException, NoSuchElementException {

    // With this default, the enumeration never yields an element.
    throw new java.util.NoSuchElementException();
  }
}
