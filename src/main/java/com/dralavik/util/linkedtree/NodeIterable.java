/*
 * Forward-only walk over nodes that also reports a depth.
 */
package com.dralavik.util.linkedtree;

public interface NodeIterable {

  public int depth();

  public boolean hasNext();

  public Node next();
}
