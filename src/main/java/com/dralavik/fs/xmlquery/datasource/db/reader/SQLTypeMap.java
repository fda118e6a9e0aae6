/*
 * Static lookup tables between SQL type names and Java type names, filled once when the class
 * loads. getJavaType matches SQL names case-insensitively by uppercasing its input, which is how
 * AbstractReader derives the type attribute from a driver's column type name. getSQLType matches
 * Java names exactly. A null argument, or a name absent from the table, yields null. A third table
 * pairs SQL names with PreparedStatement setter names.
 */
package com.dralavik.fs.xmlquery.datasource.db.reader;

import java.util.HashMap;

public class SQLTypeMap {

	/**
	 * Keys are uppercase SQL names, so lookups must uppercase first. Several SQL names share a
	 * Java type: FLOAT and DOUBLE give double, and DECIMAL, NUMERIC and NUMBER give
	 * java.math.BigDecimal. This map is therefore not the inverse of java2sql.
	 */
	private static final HashMap sql2java = new HashMap(25);
	/**
	 * Holds one SQL name per Java type: double maps back to DOUBLE, java.math.BigDecimal to
	 * NUMERIC and byte[] to VARBINARY, whichever SQL name produced them.
	 */
	private static final HashMap java2sql = new HashMap(20);
	/**
	 * Holds java.sql.PreparedStatement setter method names keyed by uppercase SQL name; STRUCT,
	 * NUMBER, VARCHAR2 and DATETIME have no entry here.
	 */
	private static final HashMap sql2prepStmt = new HashMap(25);

	static {

		sql2java.put("BIT", "boolean");
		sql2java.put("TINYINT", "byte");
		sql2java.put("SMALLINT", "short");
		sql2java.put("INTEGER", "int");
		sql2java.put("BIGINT", "long");
		sql2java.put("REAL", "float");
		sql2java.put("FLOAT", "double");
		sql2java.put("DOUBLE", "double");
		sql2java.put("DECIMAL", "java.math.BigDecimal");
		sql2java.put("NUMERIC", "java.math.BigDecimal");
		// NUMBER, VARCHAR2 and DATETIME cover non-standard type names that some drivers report in
		// place of the standard ones.
		sql2java.put("NUMBER", "java.math.BigDecimal");

		sql2java.put("CHAR", "java.lang.String");
		sql2java.put("VARCHAR", "java.lang.String");
		sql2java.put("VARCHAR2", "java.lang.String");
		sql2java.put("LONGVARCHAR", "java.lang.String");
		sql2java.put("DATE", "java.sql.Date");
		sql2java.put("TIME", "java.sql.Time");
		sql2java.put("TIMESTAMP", "java.sql.Timestamp");
		sql2java.put("BINARY", "byte[]");
		sql2java.put("VARBINARY", "byte[]");
		sql2java.put("LONGVARBINARY", "byte[]");
		sql2java.put("BLOB", "java.sql.Blob");
		sql2java.put("CLOB", "java.sql.Clob");
		sql2java.put("ARRAY", "java.sql.Array");
		sql2java.put("REF", "java.sql.Ref");
		sql2java.put("STRUCT", "java.sql.Struct");
		sql2java.put("DATETIME", "java.sql.Timestamp");

		sql2prepStmt.put("BIT", "setBoolean");
		sql2prepStmt.put("TINYINT", "setByte");
		sql2prepStmt.put("SMALLINT", "setShort");
		sql2prepStmt.put("INTEGER", "setInt");
		sql2prepStmt.put("BIGINT", "setLong");
		sql2prepStmt.put("REAL", "setFloat");
		sql2prepStmt.put("FLOAT", "setDouble");
		sql2prepStmt.put("DOUBLE", "setDouble");
		sql2prepStmt.put("DECIMAL", "setBigDecimal");
		sql2prepStmt.put("NUMERIC", "setBigDecimal");
		sql2prepStmt.put("CHAR", "setString");
		sql2prepStmt.put("VARCHAR", "setString");
		sql2prepStmt.put("LONGVARCHAR", "setString");
		sql2prepStmt.put("DATE", "setDate");
		sql2prepStmt.put("TIME", "setTime");
		sql2prepStmt.put("TIMESTAMP", "setTimestamp");
		sql2prepStmt.put("BINARY", "setBytes");
		sql2prepStmt.put("VARBINARY", "setBytes");
		sql2prepStmt.put("LONGVARBINARY", "setBytes");
		sql2prepStmt.put("BLOB", "setBlob");
		sql2prepStmt.put("CLOB", "setClob");
		sql2prepStmt.put("ARRAY", "setArray");
		sql2prepStmt.put("REF", "setRef");

		sql2java.put("DATETIME", "java.sql.Timestamp");
		// -- prepared Statement type settings.
		sql2prepStmt.put("BIT", "setBoolean");
		sql2prepStmt.put("TINYINT", "setByte");
		sql2prepStmt.put("SMALLINT", "setShort");
		sql2prepStmt.put("INTEGER", "setInt");
		sql2prepStmt.put("BIGINT", "setLong");
		sql2prepStmt.put("REAL", "setFloat");
		sql2prepStmt.put("FLOAT", "setDouble");
		sql2prepStmt.put("DOUBLE", "setDouble");
		sql2prepStmt.put("DECIMAL", "setBigDecimal");
		sql2prepStmt.put("NUMERIC", "setBigDecimal");
		sql2prepStmt.put("CHAR", "setString");
		sql2prepStmt.put("VARCHAR", "setString");
		sql2prepStmt.put("LONGVARCHAR", "setString");
		sql2prepStmt.put("DATE", "setDate");
		sql2prepStmt.put("TIME", "setTime");
		sql2prepStmt.put("TIMESTAMP", "setTimestamp");
		sql2prepStmt.put("BINARY", "setBytes");
		sql2prepStmt.put("VARBINARY", "setBytes");
		sql2prepStmt.put("LONGVARBINARY", "setBytes");
		sql2prepStmt.put("BLOB", "setBlob");
		sql2prepStmt.put("CLOB", "setClob");
		sql2prepStmt.put("ARRAY", "setArray");
		sql2prepStmt.put("REF", "setRef");
		

		java2sql.put("boolean", "BIT");
		java2sql.put("byte", "TINYINT");
		java2sql.put("short", "SMALLINT");
		java2sql.put("int", "INTEGER");
		java2sql.put("long", "BIGINT");
		java2sql.put("float", "REAL");
		java2sql.put("double", "DOUBLE");
		java2sql.put("java.math.BigDecimal", "NUMERIC");
		java2sql.put("java.lang.String", "VARCHAR");
		java2sql.put("byte[]", "VARBINARY");
		java2sql.put("java.sql.Date", "DATE");
		java2sql.put("java.sql.Time", "TIME");
		java2sql.put("java.sql.Timestamp", "TIMESTAMP");
		java2sql.put("java.sql.Blob", "BLOB");
		java2sql.put("java.sql.Clob", "CLOB");
		java2sql.put("java.sql.Array", "ARRAY");
		java2sql.put("java.sql.Ref", "REF");
		java2sql.put("java.sql.Struct", "STRUCT");

	}

	/**
	 * Example: "varchar" and "VarChar" both uppercase to VARCHAR and return "java.lang.String";
	 * "TEXT" returns null, which AbstractReader turns into "undefined".
	 */
	public static String getJavaType(String sqlType) {

		String tmp_sqlType = null;

		if (sqlType == null) {

			return null;
		}

		tmp_sqlType = sqlType.toUpperCase();

		return (String) sql2java.get(tmp_sqlType);

	}

	/**
	 * Example: "java.lang.String" gives VARCHAR, while "String" or "JAVA.LANG.STRING" give null.
	 */
	public static String getSQLType(String javaType) {

		String tmp_javaType = null;

		if (javaType == null) {

			return null;
		}

		// Java type names are case-sensitive, matching the map's keys
		tmp_javaType = javaType;

		return (String) java2sql.get(tmp_javaType);

	}

}
