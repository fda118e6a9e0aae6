/*
 * Turns a stored node id into a CDADirContext. getObjectInstance handles only references whose
 * string form parses as a long and whose naming context is a CDADirContext, and returns null for
 * anything else. It takes a connection from that context, resolves the id to an absolute name
 * through id2ctxt and wraps that name in a new context, closing the connection afterwards.
 * obj2ctxt does the same on a connection the caller supplies.
 */
package com.dralavik.jndi.cda;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class CDAObjectFactory implements ObjectFactory {

  // ------------------------------------------------------------------------
  // constructor

  public CDAObjectFactory() {}

  // ------------------------------------------------------------------------
  // implementing ObjectFactory

  public Object getObjectInstance(Object oref, Name name,
         Context nameCtxt, Hashtable env) throws Exception {
    // Only contexts of this provider are handled
    //
    CDADirContext ctxt;
    // A context from another provider fails the cast; returning null lets JNDI try other
    // factories.
    try {
      ctxt = (CDADirContext) nameCtxt;
    } catch (ClassCastException e) {
      return null;
    }
    long id;
    // For example "42" gives id 42, while "abc" yields null instead of an error.
    try {
      // Check if value is a long.
      //
      id = Long.parseLong(oref.toString());
    } catch (NumberFormatException e) {
      return null;
    }
    Connection conn = null;
    try {
      conn = ctxt.getConnection();
      return id2ctxt(ctxt, conn, id);
    } catch (SQLException e) {
      NamingException ne = new NamingException();
      ne.setRootCause(e);
      throw ne;
    } finally {
      if (conn != null) {
        // Close failures are dropped without logging.
        try { conn.close(); } catch (SQLException e) { ; } // OK
      }
    }
  }

  // ------------------------------------------------------------------------
  // other public methods

  static CDADirContext obj2ctxt(CDADirContext ctxt, Connection conn, Object oref)
                         throws NamingException {
    long id;
    try {
      // Check if oref is a long.
      //
      id = Long.parseLong(oref.toString());
    } catch (NumberFormatException e) {
      return null;
    }
    return id2ctxt(ctxt, conn, id);
  }

  // ------------------------------------------------------------------------
  // private methods

  private static CDADirContext id2ctxt(CDADirContext ctxt, Connection conn, long id)
                                 throws NamingException {
    // The new context is built from the given one and the resolved absolute name.
    Name name = ctxt.id2absoluteName(conn, id);
    return new CDADirContext(ctxt, name);
  }

}
