/*
 * Holds the keys of the SQL statements this provider uses and builds the statement set, leaving
 * the loading to SQLStrings. CDANodes passes these keys to its context's getSQLString to fetch the
 * text for each operation. newInstance is the DataSource-based entry point and turns its checked
 * failures into naming errors.
 */
package com.dralavik.jndi.cda;

import com.dralavik.jndi.SQLStrings;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.NamingException;
import javax.sql.DataSource;

class CDASQLStrings extends SQLStrings {

  // --------------------------------------------------------------------------
  // class constants

  // SQL statement names for getSQLString
  //
  static final String SQL_LOOKUP            = "lookup";
  static final String SQL_LOOKUP_SUBTREE    = "lookup_subtree";
  static final String SQL_ID2NAME           = "id2name";
  static final String SQL_LIST              = "list";
  static final String SQL_CREATE_SUBCONTEXT = "create_subcontext";
  static final String SQL_DESTROY_SUBCONTEXT = "destroy_subcontext";
  static final String SQL_RENAME            = "rename";
  static final String SQL_GET_ATTRIBUTES    = "get_attributes";
  static final String SQL_ADD_ATTRIBUTES    = "add_attributes";
  /**
   * Removing attributes uses two separate statements under these two keys.
   */
  static final String SQL_REMOVE_ATTRIBUTES_0    = "remove_attributes.0";
  static final String SQL_REMOVE_ATTRIBUTES_1    = "remove_attributes.1";
  static final String SQL_SCHEMA_LOOKUP     = "schema.lookup";
  static final String SQL_SCHEMA_BIND       = "schema.bind";
  static final String SQL_SCHEMA_UNBIND     = "schema.unbind";
  static final String SQL_SCHEMA_RENAME     = "schema.rename";
  static final String SQL_SCHEMA_INUSE      = "schema.inuse";
  static final String SQL_SCHEMA_LOAD       = "schema.load";

  // --------------------------------------------------------------------------
  // static methods

  static boolean wildcard(String s) {
    // Fixes '*' as the character argument of the shared helper, so this and escapeForLike use the
    // same character.
    return SQLStrings.wildcard(s, '*');
  }

  /**
   * CDANodes builds its subtree LIKE patterns with this before prefixing '%,'.
   */
  static String escapeForLike(String s) {
    return SQLStrings.escapeForLike(s, '*');
  }

  // --------------------------------------------------------------------------
  // constructors

  public CDASQLStrings(String ldapvers, Hashtable environment)
                 throws IllegalArgumentException, IOException {
    // Builds the statement set from ldapvers rather than from a DataSource.
    super(ldapvers, environment);
  }

  public CDASQLStrings(DataSource ds, Hashtable environment)
                 throws IllegalArgumentException, SQLException, IOException {
    super(ds, environment);
  }

  /**
   * Uses the DataSource constructor. Checked SQL and I/O failures become a ConfigurationException
   * carrying the root cause, and IllegalArgumentException passes through unchanged.
   */
  public static CDASQLStrings newInstance(Hashtable environment,DataSource ds)
                               throws  IllegalArgumentException, NamingException
  {
    try {
      return new CDASQLStrings(ds, environment);
    }catch(SQLException e) {
      NamingException ne = new ConfigurationException();
      ne.setRootCause(e);
      throw ne;
    }catch(IOException e) {
      NamingException ne = new ConfigurationException();
      ne.setRootCause(e);
      throw ne;
    }
  }
};
