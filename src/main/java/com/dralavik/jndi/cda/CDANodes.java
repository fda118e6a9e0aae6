/*
 * Maps JNDI names onto rows of a node table reached through JDBC, where each node has a numeric id
 * and a stored DN string, and the empty name is the root with id 0 and needs no query. Every
 * operation fetches its SQL text from the owning CDADirContext by a CDASQLStrings key, uses a
 * connection from that context, and turns SQLExceptions into NamingExceptions with the SQL error
 * as root cause. Names resolve to ids and back, subcontexts are created and destroyed, and a leaf
 * can be renamed within its parent, with new leaf names checked against the CDASchema. Listing
 * hands the open connection and statement to a List or ListBindings enumeration.
 */
package com.dralavik.jndi.cda;

import com.dralavik.jndi.ResultSetEnumeration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InvalidAttributeIdentifierException;

/**
 * Package-private worker for CDADirContext. Methods taking a Connection use the caller's and never
 * close it. The others open and close their own, except list, which passes both to the enumeration
 * it returns.
 */
class CDANodes {

  // ------------------------------------------------------------------------
  // instance variables

  private CDADirContext _ctxt;
  /**
   * validateNodeName uses this to require string syntax for the naming attribute of new or renamed
   * nodes.
   */
  private CDASchema _schema;

  // ------------------------------------------------------------------------
  // constructor

  CDANodes(CDADirContext ctxt, CDASchema schema)
                         throws NamingException {
    _ctxt = ctxt;
    _schema = schema;
  }

  // ------------------------------------------------------------------------
  // public methods

  long lookup(Name name) throws NamingException {
    // The empty name is the root, which has the fixed id 0, so no connection is opened.
    if (name.isEmpty()) {
      // Return node id for root node.
      //
      return 0;
    }
    // Return node id for a given DN.
    //
    Connection conn = null;
    try {
      // The connection serves only this one lookup and is closed in finally; a failure to close is
      // logged and dropped so it cannot replace the result or the real exception.
      conn = _ctxt.getConnection();
      return lookup(conn, name);
    } catch (SQLException e) {
      NamingException ne = new NamingException();
      ne.setRootCause(e);
      throw ne;
    } finally {
      if (conn != null) {
        try { conn.close(); } catch (SQLException e) {
            debug("lookup", "[IGNORED] " + e);
        }
      }
    }
  }

  /**
   * Resolves a name on the caller's connection, which stays open; createSubcontext relies on this
   * to look up the parent and then insert on the same connection.
   */
  long lookup(Connection conn, Name name)
                         throws NamingException {
    debug("lookup", name);
    if (name.isEmpty()) {
      // Return node id for root node.
      //
      return 0;
    }
    // Return node id for a given DN.
    //
    String sql = _ctxt.getSQLString(CDASQLStrings.SQL_LOOKUP);
    debug("lookup", sql);

    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement(sql);
      // The whole name in its string form is the key, so lookup only finds a node whose stored DN
      // equals Name.toString exactly.
      ps.setString(1, name.toString());
      ResultSet rs = ps.executeQuery();
      // No row means the name is unbound.
      if (!rs.next()) { throw new NameNotFoundException(name.toString()); }
      long id = rs.getLong(1);
      // A DN must map to exactly one id; a second row breaks that rule and is reported as
      // IllegalStateException rather than as a naming error.
      if (rs.next()) { throw new IllegalStateException(); }
      rs.close();
      // The check keeps the message string from being built when debugging is off.
      if (debug()) {
        debug("lookup", name + " -> " + id);
      }
      return id;
    } catch (SQLException e) {
      NamingException ne = new NamingException();
      ne.setRootCause(e);
      throw ne;
    } finally {
      // Closing the statement in finally covers every exit, including the NameNotFoundException
      // and IllegalStateException thrown above.
      if (ps != null) {
        try { ps.close(); } catch (SQLException e) {
            debug("lookup", "[IGNORED] " + e);
        }
      }
    }
  }

  /**
   * The inverse of lookup. Id 0 yields the parsed empty name, and any other id is fetched and its
   * node_dn column parsed into a Name. An unknown id gives NameNotFoundException carrying the id
   * as text, for example "42".
   */
  Name id2name(Connection conn, long id)
                         throws NamingException{
    debug("id2name", "" + id);
    String rootName = "";
    if (id == 0) { return CDANameParser.parseName(rootName); }

    String sql = _ctxt.getSQLString(CDASQLStrings.SQL_ID2NAME);
    debug("id2name", sql);

    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement(sql);
      ps.setLong(1, id);
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) { throw new NameNotFoundException("" + id); }
      String nodeDN = rs.getString("node_dn");
      Name name = CDANameParser.parseName(nodeDN);
      rs.close();
      if (debug()) {
        debug("id2name", id + " -> " + name);
      }
      return name;
    } catch (SQLException e) {
      NamingException ne = new NamingException();
      ne.setRootCause(e);
      throw ne;
    } finally {
      if (ps != null) {
        try { ps.close(); } catch (SQLException e) {
            debug("id2name", "[IGNORED] " + e);
        }
      }
    }
  }

  /**
   * Both list forms resolve the name first on a separate connection, so an unbound name fails with
   * NameNotFoundException before any listing statement is prepared.
   */
  NamingEnumeration list(Name name) throws NamingException {
    return list(lookup(name), name, false);
  }

  NamingEnumeration listBindings(Name name)
                         throws NamingException {
    return list(lookup(name), name, true);
  }

  /**
   * Prepares the child query for the given parent id without running it. After a successful
   * return, the enumeration holds both the connection and the statement.
   */
  private NamingEnumeration list(long id, Name name, boolean bindings)
                         throws NamingException {
    if (debug()) {
      debug("list", name + ": " + id);
    }

    String sql = _ctxt.getSQLString(CDASQLStrings.SQL_LIST);
    debug("list", sql);

    Connection conn = null;
    PreparedStatement ps = null;
    try {
      conn = _ctxt.getConnection();
      ps = conn.prepareStatement(sql);
      ps.setLong(1, id);
      // With bindings set, Binding objects with live contexts are produced; otherwise only name
      // and class-name pairs.
      if (bindings) {
        return new ListBindings(this,
                                _ctxt.getEnvironment(), conn, ps, name);
      } else {
        return new List(this,
                        _ctxt.getEnvironment(), conn, ps, name);
      }
    } catch (NamingException ne) {
      // the enumeration owns connection and statement only on success
      //
      if (ps != null) {
        try { ps.close(); } catch (SQLException e) {
            debug("list", "[IGNORED] " + e);
        }
      }
      if (conn != null) {
        try { conn.close(); } catch (SQLException e) {
            debug("list", "[IGNORED] " + e);
        }
      }
      throw ne;
    } catch (SQLException e) {
      // A failure in getConnection or prepareStatement leaves nothing held by an enumeration, so
      // whatever was opened is closed here before the error is wrapped.
      if (ps != null) {
        try { ps.close(); } catch (SQLException e0) {
            debug("list", "[IGNORED] " + e0);
        }
      }
      if (conn != null) {
        try { conn.close(); } catch (SQLException e0) {
            debug("list", "[IGNORED] " + e0);
        }
      }

      NamingException ne = new NamingException();
      ne.setRootCause(e);
      throw ne;
    }
  }

  /**
   * Creates a node under an existing parent. The last component becomes the new node's name and
   * must pass validateNodeName, and the rest must already resolve to an id.
   */
  void createSubcontext(Name name) throws NamingException {
    debug("createSubcontext", name);
    // The root cannot be created, so an empty name is rejected before any parsing.
    if (name.isEmpty()) { throw new InvalidNameException(name.toString()); }

    // step 1 - validate name (and extract context name)
    Name contextName = (Name) name.clone();
    // Removing the last component from a clone leaves the parent name and does not change the
    // caller's Name.
    String nodeName = (String) contextName.remove(contextName.size() - 1);
    validateNodeName(nodeName);

    // step 2 - lookup parent context, create node
    //
    String sql = _ctxt.getSQLString(CDASQLStrings.SQL_CREATE_SUBCONTEXT);
    debug("createSubcontext", sql);
    Connection conn = null;
    PreparedStatement ps = null;
    try {
      conn = _ctxt.getConnection();
      // An unbound parent fails here with NameNotFoundException, which passes straight out because
      // only SQLException is caught below.
      long contextId = lookup(conn, contextName);
      ps = conn.prepareStatement(sql);
      ps.setLong(1, contextId);
      // The full DN is stored in the row, so lookup and the LIKE subtree patterns can match on it
      // later.
      ps.setString(2, name.toString()); // full DN
      // Anything other than exactly one inserted row is treated as a failure.
      if (ps.executeUpdate() != 1) { throw new NamingException(); }
    } catch (SQLException e) {
      try {
        // attempt a lookup to see if exception thrown because name is
        // already bound
        //
        if (conn != null) {
          // If the name already exists, this lookup succeeds and the failure is reported as
          // NameAlreadyBoundException. If the lookup throws a NamingException instead, the
          // original SQL error is reported.
          lookup(conn, name);
          throw new NameAlreadyBoundException(name.toString());
        }
      } catch (NameAlreadyBoundException e0) {
        // Rethrown explicitly, because NameAlreadyBoundException is a NamingException and the next
        // catch would otherwise log and drop it.
        throw e0;
      } catch (NamingException e0) {
        // ignore exceptions
        //
        debug("createSubcontext", "[IGNORED] " + e0);
      }
      NamingException ne = new NamingException();
      ne.setRootCause(e);
      throw ne;
    } finally {
      if (ps != null) {
        try { ps.close(); } catch (SQLException e) {
            debug("createSubcontext", "[IGNORED] " + e);
        }
      }
      if (conn != null) {
        try { conn.close(); } catch (SQLException e) {
            debug("createSubcontext", "[IGNORED] " + e);
        }
      }
    }
  }

  /**
   * Deletes the named node and every node whose DN ends in a comma followed by this DN, in a
   * single statement.
   */
  void destroySubcontext(Name name) throws NamingException {
    debug("destroySubcontext", name);
    // Deleting the root is refused.
    if (name.isEmpty()) { throw new InvalidNameException(name.toString()); }

    // delete one node and zero or more subnodes in one operation
    //
    String sql = _ctxt.getSQLString(CDASQLStrings.SQL_DESTROY_SUBCONTEXT);
    debug("destroySubcontext", sql);

    Connection conn = null;
    PreparedStatement ps = null;
    try {
      conn = _ctxt.getConnection();

      ps = conn.prepareStatement(sql);
      ps.setString(1, name.toString());
      // The first parameter matches the node itself. The second is a LIKE pattern of '%,' followed
      // by the DN passed through escapeForLike, so any stored DN ending in ',' plus this DN also
      // matches.
      ps.setString(2, "%," + CDASQLStrings.escapeForLike(name.toString()));
      // Zero deleted rows means neither the node nor any node below it existed.
      if (ps.executeUpdate() == 0) {
        throw new NameNotFoundException(name.toString());
      }
    } catch (SQLException e) {
      NamingException ne = new NamingException();
      ne.setRootCause(e);
      throw ne;
    } finally {
      if (ps != null) {
        try { ps.close(); } catch (SQLException e) {
            debug("destroySubcontext", "[IGNORED] " + e);
        }
      }
      if (conn != null) {
        try { conn.close(); } catch (SQLException e) {
            debug("destroySubcontext", "[IGNORED] " + e);
        }
      }
    }
  }

  /**
   * Renames a leaf in place. Both names must be non-empty and share the same parent, and the node
   * must have no subnodes, since only this node's own row is updated.
   */
  public void rename(Name oldName, Name newName)
                         throws NamingException {
    if (debug()) {
      debug("rename", oldName + " -> " + newName);
    }

    // step 1 - validate oldName and newName are compatible
    //
    Name oldParentName = (Name) oldName.clone();
    if (oldParentName.isEmpty()) {
      throw new InvalidNameException(oldName.toString());
    }
    String oldNodeName = (String) oldParentName.remove(oldParentName.size() - 1);

    Name newParentName = (Name) newName.clone();
    if (newParentName.isEmpty()) {
      throw new InvalidNameException(newName.toString());
    }
    String newNodeName = (String) newParentName.remove(newParentName.size() - 1);

    // Names that are equal in all but the last component pass; any other pair is rejected before
    // the database is touched.
    if (!oldParentName.equals(newParentName)) {
      // moving to another parent is not supported
      throw new OperationNotSupportedException();
    }

    // Only the new leaf name is checked here.
    validateNodeName(newNodeName);

    // step 2 - check for subnodes
    //
    String sql = _ctxt.getSQLString(CDASQLStrings.SQL_LOOKUP_SUBTREE);
    debug("rename", sql);

    String renameSql = _ctxt.getSQLString(CDASQLStrings.SQL_RENAME);
    debug("rename", renameSql);

    Connection conn = null;
    PreparedStatement ps = null;
    try {
      conn = _ctxt.getConnection();

      String oldNameFlat = oldName.toString();
      ps = conn.prepareStatement(sql);
      // This is the same trailing-DN pattern as in destroySubcontext, so any matching row lies
      // below the node.
      ps.setString(1, "%," + CDASQLStrings.escapeForLike(oldNameFlat));
      ResultSet rs = ps.executeQuery();
      // if the result set is not empty, the node has subnodes
      //
      if (rs.next()) { throw new ContextNotEmptyException(oldNameFlat); }

      // no subnodes found - do the update

      rs.close();
      // Closed before ps is reassigned, because finally only closes the statement ps refers to
      // last.
      ps.close();

      String newNodeDN = newName.toString();

      ps = conn.prepareStatement(renameSql);
      // Parameters are the new DN and then the old DN; the update is keyed on the stored old DN.
      ps.setString(1, newNodeDN);
      ps.setString(2, oldNameFlat);

      // An update count other than one means the old DN was not bound.
      if (ps.executeUpdate() != 1) { throw new NameNotFoundException(oldNameFlat); }
    } catch (SQLException e) {
      NamingException ne = new NamingException();
      ne.setRootCause(e);
      throw ne;
    } finally {
      if (ps != null) {
        try { ps.close(); } catch (SQLException e) {
            debug("rename", "[IGNORED] " + e);
        }
      }
      if (conn != null) {
        try { conn.close(); } catch (SQLException e) {
            debug("rename", "[IGNORED] " + e);
        }
      }
    }
  }

  // ------------------------------------------------------------------------
  // helper methods

  void validateNodeName(String nodeName) throws NamingException {
    // The leaf must parse to an attribute with exactly one value whose schema definition has
    // string syntax. Any other name fails before SQL runs.
    Attribute attr = CDANameParser.parseAttribute(nodeName);

    if (attr.size() != 1) { throw new InvalidNameException(nodeName); }

    if (_schema.getAttributeDefinition(attr.getID()).syntax != CDAConstants.SYNTAX_STRING) {
      throw new InvalidAttributeIdentifierException(attr.getID());
    }
  }

  // ------------------------------------------------------------------------

  protected final boolean debug() { return _ctxt.debug(); }
  /**
   * Each debug message is tagged with this class's name from _className.
   */
  protected final void debug(String mthd, Object msg) {
    _ctxt.debug(_className, mthd, msg);
  }
  /**
   * Loads a class by name and turns a missing class into the unchecked NoClassDefFoundError.
   */
  static java.lang.Class classForName(String name) {
    try { return Class.forName(name); }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  private static java.lang.Class cdaNodesClass;
  /**
   * Computed once during class initialization. cdaNodesClass is still null then, so the class is
   * loaded by name and its fully qualified name is kept for debug tags.
   */
  private static final java.lang.String _className = (
    cdaNodesClass == null
    ? (cdaNodesClass = classForName("com.dralavik.jndi.cda.CDANodes"))
    : cdaNodesClass
  ).getName();

  // ------------------------------------------------------------------------
  // inner class: ListBindings

  private static class ListBindings extends ResultSetEnumeration {
    /**
     * String form of the listed context's name; each child's name is made relative to it.
     */
    private String _root;
    /**
     * The outer instance is passed explicitly, because this static nested class needs its _ctxt to
     * build child contexts.
     */
    private final CDANodes nodes;

    ListBindings(CDANodes nodes, Hashtable env, Connection conn, PreparedStatement ps, Name rootName)
                 throws NamingException, SQLException {
      super(env, conn, ps);
      this.nodes = nodes;
      _root = rootName.toString();
    }

    /**
     * Advances the result set, throwing NoSuchElementException when no row is left. It binds the
     * child's name relative to _root to a new CDADirContext opened at the child's absolute DN.
     */
    protected Object fetchNext() throws NamingException, SQLException {
      if (!rs.next()) { throw new NoSuchElementException(); }

      String nodeDN = rs.getString("node_dn");
      String relName = CDANameParser.relativeName(_root, nodeDN);
      Name absName = CDANameParser.parseName(nodeDN);

      return new Binding(relName, new CDADirContext(nodes._ctxt, absName));
    }
  }

  // ------------------------------------------------------------------------
  // inner class: List

  private static class List extends ResultSetEnumeration {
    private String _root;
    /**
     * Shadows the outer _className; here it holds CDADirContext's class name, which is reported
     * for every child.
     */
    private String _className;
    private final CDANodes nodes;

    List(CDANodes nodes, Hashtable env, Connection conn, PreparedStatement ps, Name rootName)
         throws NamingException, SQLException {
      super(env, conn, ps);
      this.nodes = nodes;
      _root = rootName.toString();
      // cdaDirContextClass is shared across instances, so the class is loaded by name only while
      // the cache is still null.
      _className = (
        cdaDirContextClass == null
        ? (cdaDirContextClass = classForName("com.dralavik.jndi.cda.CDADirContext"))
        : cdaDirContextClass
      ).getName();
    }

    /**
     * Unlike ListBindings, builds no context per row, only a NameClassPair of relative name and
     * class name. The relative name comes from the context rather than from CDANameParser.
     */
    protected Object fetchNext() throws NamingException, SQLException {
      if (!rs.next()) { throw new NoSuchElementException(); }

      String nodeDN = rs.getString("node_dn");
      String relName = nodes._ctxt.relativeName(_root, nodeDN);
      return new NameClassPair(relName, _className);
    }

    /**
     * Same loader as the outer classForName, used to fill the cached CDADirContext class.
     */
    static java.lang.Class classForName(String name) {
      try { return Class.forName(name); }
      catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    private static java.lang.Class cdaDirContextClass;
  }

}
