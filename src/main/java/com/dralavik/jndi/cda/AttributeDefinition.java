/*
 * Builds an attribute definition from one schema result-set row, keeping its numeric ID, its
 * interned name and syntax, and its description, which becomes empty when the column is null.
 * Equality, hashing and ordering depend only on the ID, while toString shows the name.
 * Construction fails with a schema violation unless the syntax is string or DN.
 */
package com.dralavik.jndi.cda;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.naming.directory.SchemaViolationException;

/**
 *
 * A representation of an attribute definition, compared by its ID.
 */

final class AttributeDefinition implements Comparable
{
  long		id;
  String	name;
  String	description;
  String	syntax;

  AttributeDefinition(ResultSet row) throws SQLException, NamingException
  {
    this.id = row.getLong("attribute_id");
    this.name = row.getString("attribute_name").intern();
    this.description = row.getString("description");
    if (this.description == null)
        this.description = "";
    // Interning lets this syntax be compared by reference with the interned constants, both here
    // and in the == checks of CDAAttributes.getValue and setValue.
    this.syntax = row.getString("syntax").intern();
    if (CDAConstants.SYNTAX_STRING == this.syntax ||
	CDAConstants.SYNTAX_DN == this.syntax)
      return;
    throw new SchemaViolationException ("Unknown syntax: " + syntax);
  }


  public String toString ()
  {
    return this.name;
  }


  public boolean equals (Object o)
  {
    try
    {
      // An argument of another class fails the cast and yields false instead of throwing.
      return this.id == ((AttributeDefinition) o).id;
    }
    catch (ClassCastException x)
    {
      return false;
    }
  }


  public int hashCode ()
  {
    // Truncates the ID to its low 32 bits, so equal IDs always hash equally.
    return (int) this.id;
  }


  public int compareTo (Object o)
  {
    return (int) (this.id - ((AttributeDefinition) o).id);
  }
}
