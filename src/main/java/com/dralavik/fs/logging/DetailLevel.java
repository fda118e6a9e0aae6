package com.dralavik.fs.logging;

import com.dralavik.fs.util.IntParam;

import java.io.Serializable;

/**
 * A class representing the level of detail in a message log item.
 */
public final class DetailLevel extends IntParam
  implements Serializable {
  //MAX MEDIUM MIN NONE

  //codes, prefixed with _
  private static final int _MAX = 9;
  /**
   * Spaced by 3, ordered from MAX down to NONE (0).
   */
  private static final int _MEDIUM = 6;
  private static final int _MIN = 3;
  private static final int _NONE = 0;

  /**
   * Maximum detail level.
   */
  public static final DetailLevel MAX = new DetailLevel(_MAX);

  /**
   * Medium detail level.
   */
  public static final DetailLevel MEDIUM = new DetailLevel(_MEDIUM);

  /**
   * Minimum detail level.
   */
  public static final DetailLevel MIN = new DetailLevel(_MIN);

  /**
   * No detail.
   */
  public static final DetailLevel NONE = new DetailLevel(_NONE);

  /**
   * Default detail level.
   */
  public static DetailLevel defaultDetailLevel = MIN;

  /**
   * System property key for detail level, "log.detail.level".
   */
  public static final String PROPERTY_KEY = "log.detail.level";

  /**
   * Constructs a Detail Level.
   */
  public DetailLevel(int aValue) {
    // Public, so any int can be wrapped. toName returns null for values other than the four named
    // levels.
    super(aValue);
  }

  /**
   * Convert a DetailLevel to its' name.
   */
  public static String toName(DetailLevel level) {
    if (level == null) {
      return null;
    }

    if (level.equals(MAX)) {
      return "MAX";
    }
    else if (level.equals(MEDIUM)) {
      return "MEDIUM";
    }
    else if (level.equals(MIN)) {
      return "MIN";
    }
    else if (level.equals(NONE)) {
      return "NONE";
    }
    else {
      return null;
    }
  }

  /**
   * Convert a string to a DetailLevel.
   */
  public static DetailLevel toDetailLevel(String name) {
    if (name == null) {
      return null;
    }
    // Matching uses the first three letters of the name in any case. "maximum", "Medium" and
    // "NONE" all match, and so does any other word starting with those letters.
    name = name.toUpperCase();

    if (name.startsWith("MAX")) {
      return MAX;
    }
    else if (name.startsWith("MED")) {
      return MEDIUM;
    }
    else if (name.startsWith("MIN")) {
      return MIN;
    }
    else if (name.startsWith("NON")) {
      return NONE;
    }
    else {
      // Unrecognised names give null rather than defaultDetailLevel. Callers choose the fallback.
      return null;
    }
  }
}
