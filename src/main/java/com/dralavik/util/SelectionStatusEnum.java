/*
 * A type-safe enumeration of four selection states, each an instance with a code string. Equality
 * and hashing use only the code, so an instance rebuilt by Java deserialization equals the
 * matching constant even though it is a different object. Compare with equals, not ==.
 */
package com.dralavik.util;

import java.io.Serializable;

public final class SelectionStatusEnum implements Serializable {

  public static final SelectionStatusEnum SELECTED = new SelectionStatusEnum("selected", "");
  public static final SelectionStatusEnum UNSELECTED = new SelectionStatusEnum("unselected", "");
  public static final SelectionStatusEnum INDETERMINATE = new SelectionStatusEnum("indeterminate", "");
  public static final SelectionStatusEnum UNKNOWN = new SelectionStatusEnum("unknown", "");

  /**
   * The private constructor means the four constants are the only instances created in code.
   */
  private SelectionStatusEnum(String code, String description) {
      this.code = code;
      this.description = description;
  }

  public String getSelectionCode() {
      return code;
    }

  public boolean equals(Object o) {
    if(o != null && this.getClass().equals(o.getClass())) {
      SelectionStatusEnum sse = (SelectionStatusEnum) o;
      boolean isEqual = true;
      // Only the codes are compared; the description plays no part.
      if(sse != null && code.equals(sse.code)) {
	isEqual = true;
      } else
	isEqual = false;
      return isEqual;
    }
    return false;
  }

  public int hashCode() {
    // The hash comes from the code, matching equals.
    return code != null ? code.hashCode() : 0;
  }

private String code;
private String description;
}
