/*
 * Creates one node of a tree under the given parent, by key and description.
 */
package com.dralavik.util.linkedtree;

public interface ITreeBuilder {

  public Node createNode(Node parentNode, String key, String description)
      throws TreeBuilderException;
}
