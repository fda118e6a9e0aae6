/*
 * Orders composite-name keys by component count first and then by CompositeName's own comparison,
 * so a map sorted with it holds each level of the tree before the next.
 */
package com.dralavik.util.linkedtree;

import java.io.Serializable;
import java.util.Comparator;

import javax.naming.CompositeName;

public class NodeComparator implements Comparator, Serializable {

  public int compare(Object obj1, Object obj2) {
    int diff;
    if (obj1.equals(obj2)) {
      diff = 0;
    }
    else {
      CompositeName key1 = (CompositeName)obj1;
      CompositeName key2 = (CompositeName)obj2;
      int numElements1 = key1.size();
      int numElements2 = key2.size();
      // For example, z sorts before a/b because it has fewer components.
      if (numElements1 < numElements2) {
        diff = -1;
      }
      else if (numElements1 > numElements2) {
        diff = 1;
      }
      else {
        diff = key1.compareTo(key2);
      }
    }
    return diff;
  }
}
