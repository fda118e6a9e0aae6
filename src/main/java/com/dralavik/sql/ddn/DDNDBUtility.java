/*
 * Builds the database object names that belong to one document definition name. The constructor
 * stores a connection and the name. The first name lookup queries the definition's reference
 * number and keeps it on the instance. Each name is a pattern with that number substituted, then
 * quoted or prefixed for the database type. getUserAPIFields reads the index view's columns
 * through a query that returns no rows, drops internal columns, and keeps the result on the
 * instance; neither cache has any locking.
 */
package com.dralavik.sql.ddn;

import com.dralavik.sql.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class DDNDBUtility {

  /**
   * Filtered index view columns, filled on the first getUserAPIFields call and returned as-is
   * after that.
   */
  private String[] USER_API_COLUMNS = null;

  public static String ORACLE   = "ORACLE";
  public static String SQLSERVER = "SQLSERVER";
  public static String DB2      = "DB2";

  public static String ACCOUNT_TABLE            = "ACCOUNT_TABLE";
  public static String ACCOUNT_SEQ              = "ACCOUNT_SEQ";
  public static String INDEX_VIEW               = "INDEX_VIEW";
  public static String LATEST_INDEX_VIEW        = "LATEST_INDEX_VIEW";
  public static String COST_CENTER_ALLOCATION   = "COST_CENTER_ALLOCATION";

  /**
   * The keys are the object-name constants, and each value is a MessageFormat pattern whose {0} is
   * the definition's reference number.
   */
  private static Hashtable PATTERN_MAP = new Hashtable();
  private static Hashtable Z_FIELDS = new Hashtable();

  private Connection con = null;
  private String ddn = null;
  /**
   * -1 means not yet loaded; any value of 0 or below counts as unloaded, so a stored reference of
   * 0 would be queried again on every call.
   */
  private long ddnRef = -1;

  /**
   * Only a row whose date_expired is null counts.
   */
  private static final String SQL = "select ddn_reference from document_definition_name where date_expired is null and document_definition_name = ?";

  static
  {
    PATTERN_MAP.put( ACCOUNT_TABLE, "I_{0}_AC");
    PATTERN_MAP.put( ACCOUNT_SEQ, "I_{0}_AC_S1");
    PATTERN_MAP.put( INDEX_VIEW, "I_{0}_V");
    PATTERN_MAP.put( LATEST_INDEX_VIEW, "I_{0}_LS" );
    PATTERN_MAP.put( COST_CENTER_ALLOCATION, "I_{0}_CA");

    Z_FIELDS.put( "Z_CONTEXT", "Z_CONTEXT" );
    Z_FIELDS.put( "Z_PRIMARY", "Z_PRIMARY" );
    Z_FIELDS.put( "Z_DOC_ID", "Z_DOC_ID" );
    Z_FIELDS.put( "Z_IVN", "Z_IVN" );
    Z_FIELDS.put( "Z_DOC_DATE", "Z_DOC_DATE" );
  }

  /**
   * Constructor.
   * @param con not null.
   * @param ddn not null.
   */
  public DDNDBUtility( Connection con, String ddn ) {
    if( con == null ) {
      throw new IllegalArgumentException( "connection is null" );
    }
    if( ddn == null ) {
      throw new IllegalArgumentException( "ddn is null." );
    }
    this.con = con;
    this.ddn = ddn;
  }

  private long getReferenceNumber() throws SQLException{
    if( ddnRef > 0 ) {
      return ddnRef;
    }

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      stmt = con.prepareStatement( SQL );
      stmt.setString( 1, ddn );
      rs = stmt.executeQuery();
      // Only the first matching row is used; no row at all raises an unchecked
      // IllegalStateException, not an SQLException.
      if( rs.next() ) {
        ddnRef = rs.getLong( 1 );
        return ddnRef;
      }
      throw new IllegalStateException( new StringBuffer().append("ddn,").
      append(ddn).append(", is not valid.").toString() );
    }
    finally{
      DBUtil.closeResultSet( rs );
      DBUtil.closeStmt( stmt );
    }
  }

  private String getReference() throws SQLException{
    return String.valueOf( getReferenceNumber() );
  }

  /**
   * @return the DDN.
   */
  public String getDDN() {
    return ddn;
  }

  /**
   * Returns the DB object name.
   * @param objectName not null. Valid objects are ACCOUNT_TABLE, ACCOUNT_SEQ, INDEX_VIEW, LATEST_INDEX_VIEW, COST_CENTER_ALLOCATION. (a null is returned for other objects)
   * @param dbType not null. Valid types are DDNDBUtility.ORACLE, DDNDBUtility.SQLSERVER and DDNDBUtility.DB2.
   * @return The DB object name.
   * @throws IllegalStateException when the given DDN is not valid in the database.
   */
  public String getDBObjectName( String objectName, String dbType )
  {
    if( objectName == null ) {
      throw new IllegalArgumentException( "objectName is null." );
    }
    if( dbType == null )
    {
      throw new IllegalArgumentException( "dbType is null." );
    }
    // Unknown object names return null before any database query.
    if( !PATTERN_MAP.containsKey( objectName ) )
    {
      return null;
    }
    String name = null;
    try
    {
      name = format( buildObjectName(objectName), dbType );
    }
    catch( SQLException e )
    {
      // The SQLException's message is kept, but the exception is not attached as the cause.
      throw new IllegalStateException( e.getMessage() );
    }
    return name;
  }

  private String[] getMetaData( String objectName ) throws SQLException
  {
    if( objectName == null ) {
      throw new IllegalArgumentException( "objectName is null." );
    }
    if( !PATTERN_MAP.containsKey( objectName ) )
    {
      return null;
    }

    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList metadata = new ArrayList();

    try
    {
      // Execute just a statement to retrieve meta data
      String dbObjectName = buildObjectName( objectName );

      // The condition 0 = 1 returns no rows, but the metadata still lists the columns; the name
      // here is neither quoted nor prefixed.
      stmt = con.prepareStatement( "select * from " + dbObjectName + " where 0 = 1" );
      rs = stmt.executeQuery();

      ResultSetMetaData rsMetaData = rs.getMetaData();

      // JDBC column indexes start at 1, hence i + 1.
      for( int i = 0; i < rsMetaData.getColumnCount(); i++ )
      {
        metadata.add( rsMetaData.getColumnName( i + 1 ) );
      }

    }
    finally
    {
      DBUtil.closeResultSet( rs );
      DBUtil.closeStmt( stmt );
    }

    return (String[])metadata.toArray( new String[0] );
  }

  public String[] getUserAPIFields() throws SQLException
  {
    if ( USER_API_COLUMNS != null )
      return USER_API_COLUMNS;

    // INDEX_VIEW is always a key in the pattern map, so this does not return null.
    String[] columnNames = getMetaData( INDEX_VIEW );

    ArrayList al = new ArrayList( columnNames.length );

    for( int i = 0; i < columnNames.length; i++ )
    {
      // Matching ignores case; Z_DOC_ID and Z_DOC_DATE are kept.
      if( columnNames[ i ].equalsIgnoreCase( "Z_PRIMARY" ) ||
          columnNames[ i ].equalsIgnoreCase( "Z_CONTEXT" ) ||
          columnNames[ i ].equalsIgnoreCase( "Z_IVN" ) )
        continue;

      al.add( columnNames[ i ] );
    }

    USER_API_COLUMNS = (String[])al.toArray( new String[0] );

    return USER_API_COLUMNS;
  }

  private String buildObjectName( String objectName ) throws SQLException{
    // The reference is passed as a string so MessageFormat does not group its digits: a Long 12345
    // could become "I_12,345_AC" in many locales, while "12345" gives I_12345_AC.
    Object[] objects = {getReference()};
    return MessageFormat.format( (String)PATTERN_MAP.get( objectName ), objects );
  }

  private String format( String name, String dbType )
  {
    // For reference 42 and ACCOUNT_TABLE, ORACLE gives "I_42_AC" in double quotes, and DB2 with
    // definition name INV gives INV.I_42_AC. SQLSERVER and any other type return I_42_AC
    // unchanged.
    if( dbType.equalsIgnoreCase( ORACLE ) )
    {
      name = new StringBuffer().append( "\"" ).append( name ).append( "\"" ).toString();
    }
    else if( dbType.equalsIgnoreCase( DB2 ) )
    {
      name = new StringBuffer().append( getDDN() ).append( "." ).append( name ).toString();
    }
    return name;
  }
}
