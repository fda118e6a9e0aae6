/*
 * String constants that name activities and components for log entries, added to the inherited
 * set. Most values equal their constant names, but a few differ, so callers must use the constant
 * rather than retype its name.
 */
package com.dralavik.services.log;

/**
 * Constants used when identifying portions of the esRM system architecture.
 */
public class LoggingConstants extends com.dralavik.fs.logging.LoggingConstants {

  public static final String ANNOTATION = "ANNOTATION";
  public static final String DISPUTE = "DISPUTE";
  public static final String UPDATE = "UPDATE";

  public static final String ENROLL = "ENROLL";

  public static final String LOGIN = "LOGIN";
  public static final String VIEW_REQUEST = "VIEW_REQUEST";
  public static final String SHOW_VIEW = "SHOW_VIEW";
  /**
   * The value is "HITLIST", not "SHOW_HITLIST".
   */
  public static final String SHOW_HITLIST = "HITLIST";
  public static final String LOGOUT = "LOGOUT";

  public static final String INDEXER = "INDEXER";
  public static final String EMAIL_SENT = "EMAIL_SENT";
  public static final String EMAIL_NOTIFY = "EMAIL_NOTIFY";

  public static final String STATEMENTSTOIR                   = "STATEMENTSTOIR";

  public static final String FORMATTRANSFORMER                = "FORMATTRANSFORMER";
  public static final String CDAIMPORT                        = "CDAIMPORT";
  public static final String HIERARCHYUPLOAD                  = "HIERARCHYUPLOAD";

  /**
   * The value is shortened to end in "VALID", and so is the assignment validation value below.
   */
  public static final String HIERARCHY_REGISTRATION_VALIDATION= "HIERARCHY_REGISTRATION_VALID";
  public static final String HIERARCHY_REGISTRATION           = "HIERARCHY_REGISTRATION";
  public static final String HIERARCHY_ASSIGNMENT_VALIDATION  = "HIERARCHY_ASSIGNMENT_VALID";
  public static final String HIERARCHY_ASSIGNMENT             = "HIERARCHY_ASSIGNMENT";

  /**
   * The value is "STATEMENTTOLDIF", with no S after STATEMENT, unlike the constant name.
   */
  public static final String STATEMENTSTOLDIF                 = "STATEMENTTOLDIF";
  public static final String XMLLOADER                        = "XMLLOADER";
}
