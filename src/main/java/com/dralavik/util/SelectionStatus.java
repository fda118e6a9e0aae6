/*
 * A contract for objects whose selection state can be read and set as a SelectionStatusEnum value.
 */
package com.dralavik.util;

public interface SelectionStatus {

  public SelectionStatusEnum getSelectionStatus();
  public void setSelectionStatus(SelectionStatusEnum sse);

}
