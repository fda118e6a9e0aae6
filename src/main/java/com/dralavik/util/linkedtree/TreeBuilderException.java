/*
 * Checked error for when an ITreeBuilder cannot create the requested node.
 */
package com.dralavik.util.linkedtree;

public class TreeBuilderException extends Exception {

  public TreeBuilderException() {
  }

  public TreeBuilderException(String message) {
    super(message);
  }
}
