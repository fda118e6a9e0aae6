/*
 * Keeps a tree indexed by absolute key. Only the root holds the key map, made on first use, and
 * every other node fetches it from the root. Adding or removing a subtree moves each of its
 * members from one root's map to another's: each member is re-attached to its parent, parents
 * first, before being indexed under its key.
 */
package com.dralavik.util.linkedtree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;

/**
 * A node that holds other nodes. The root of a tree keeps the map of all
 * its nodes by absolute key; every other node reaches it through root().
 */
public class Container extends Node {

  private Map map;

  public Container(String key, String description) throws InvalidNameException {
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

  public Node add(Node node) {
    // A node still in another tree is detached first, so its keys leave that tree's map before
    // they enter this one.
    if (!node.isRoot()) {
      node.remove();
    }
    List subtree = subtree(node);
    node.added(this);
    Map rootMap = rootMap();
    for (Iterator it = subtree.iterator(); it.hasNext();) {
      Node member = (Node)it.next();
      // The added node was already attached above; each lower member is handed its own parent
      // again before its key goes into the new root's map.
      if (member != node) {
        member.added(member.getParent());
      }
      rootMap.put(member.getKey(), member);
    }
    return node;
  }

  public Node addTree(Node tree) throws CloneNotSupportedException {
    Node top = add((Node)tree.clone());
    top.addDescendents(tree);
    return top;
  }

  public Node remove() {
    if (isRoot()) {
      return this;
    }
    List subtree = subtree(this);
    // Keys are dropped while this node still reaches the old root through rootMap(), before
    // removed() cuts the link.
    Map oldMap = rootMap();
    for (Iterator it = subtree.iterator(); it.hasNext();) {
      oldMap.remove(((Node)it.next()).getKey());
    }
    try {
      removed();
    }
    catch (InvalidNameException e) {
    }
    // This node now heads its own tree, so it gets a fresh map holding the whole subtree under the
    // keys that re-attaching gives them.
    map = createMap();
    for (Iterator it = subtree.iterator(); it.hasNext();) {
      Node member = (Node)it.next();
      if (member != this) {
        member.added(member.getParent());
      }
      map.put(member.getKey(), member);
    }
    return this;
  }

  public Node remove(String key) {
    Node node = getAbsolute(this, key);
    return node == null ? null : node.remove();
  }

  public Node child(String key) {
    // The key is relative: it is joined to this node's key, and only a node indexed under that
    // result in the root's map is found.
    return (Node)rootMap().get(createKey(getKey(), key));
  }

  public Node descendent(String absoluteKey) {
    Node node = getAbsolute(this, absoluteKey);
    // Gives null for a key not found, for this node itself and for any node outside this node's
    // subtree.
    return node != null && node != this && isAncestorOf(node) ? node : null;
  }

  public Object clone() throws CloneNotSupportedException {
    try {
      Container copy = new Container(name(), getDescription());
      cloneDataTo(copy);
      return copy;
    }
    catch (InvalidNameException e) {
      throw new CloneNotSupportedException(e.toString());
    }
  }

  // the node followed by its descendants, parents before children
  private static List subtree(Node node) {
    List nodes = new ArrayList();
    nodes.add(node);
    for (NodeIterable it = node.descendants(); it.hasNext();) {
      nodes.add(it.next());
    }
    return nodes;
  }
}
