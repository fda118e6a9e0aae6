/*
 * Gives a tree a childless node. It can head a tree alone, with a key map made on first use, but
 * adding to it or looking below it always gives null.
 */
package com.dralavik.util.linkedtree;

import java.util.Map;

import javax.naming.InvalidNameException;

/**
 * A node without children, such as a file.
 */
public class Leaf extends Node {

  private Map map;

  public Leaf(String key, String description) throws InvalidNameException {
    super(key, description);
  }

  public Map rootMap() {
    Node root = root();
    if (root != this) {
      return root.rootMap();
    }
    if (map == null) {
      map = createMap();
      map.put(getKey(), this);
    }
    return map;
  }

  /** A leaf holds no nodes: nothing is added. */
  public Node add(Node node) {
    return null;
  }

  /** A leaf holds no nodes: nothing is added. */
  public Node addTree(Node tree) {
    return null;
  }

  public Node remove() {
    if (!isRoot()) {
      // Only this leaf's own key leaves the root's map; its map is cleared, so rootMap() builds a
      // new one when next asked.
      rootMap().remove(getKey());
      try {
        removed();
      }
      catch (InvalidNameException e) {
      }
      map = null;
    }
    return this;
  }

  public Node remove(String key) {
    // The key is absolute, so this can remove any node reachable from this leaf's tree, not only
    // the leaf itself.
    Node node = getAbsolute(this, key);
    return node == null ? null : node.remove();
  }

  public Node child(String key) {
    return null;
  }

  public Node descendent(String absoluteKey) {
    return null;
  }

  public Object clone() throws CloneNotSupportedException {
    try {
      Leaf copy = new Leaf(name(), getDescription());
      cloneDataTo(copy);
      return copy;
    }
    catch (InvalidNameException e) {
      throw new CloneNotSupportedException(e.toString());
    }
  }
}
