package com.dralavik.jndi.cda;

/**
 *
 * Constants for a CDA directory context (access to CDA).
 */

public interface CDAConstants
{ 
  /** Special attribute uses syntax attribute for a value */
  static final String SYNTAX_ATTRIBUTE = "syntax";  

  /** Special attribute uses description attribute for a value */
  static final String DESCRIPTION_ATTRIBUTE = "description";
	
  /** Syntax is string. */
  static final String SYNTAX_STRING = "STRING".intern();

  /** Syntax is DN. */
  static final String SYNTAX_DN = "DN".intern();

  /** Schema constant */
  static final char WILDCARD = '*';  

  /** Schema constant String */
  static final String WILDCARD_STR = "*";  

  static final String PROTOCOL = ("cda" + "://");
}
