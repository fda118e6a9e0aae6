/*
 * Keeps a tree of nodes addressed by composite names, where each node's key is its parent's key
 * plus its own name, and the nodes are found through the map returned by rootMap. NodeIterator
 * reads that map, which is sorted by NodeComparator, starting just past a node's key and keeps the
 * descendants within a depth limit. Through it, children and descendants come out one level after
 * another. Copying, renaming and moving subtrees clone nodes and re-add them through the abstract
 * add and addTree, while added and removed rebuild a node's key when it is attached or detached.
 * Validation, selection and command processing spread down the tree by recursing over children.
 */
package com.dralavik.util.linkedtree;

import com.dralavik.util.SelectionStatus;
import com.dralavik.util.SelectionStatusEnum;
import com.dralavik.util.ValidationStatus;
import com.dralavik.util.ValidationStatusEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;

public abstract class Node implements ValidationStatus, SelectionStatus, Serializable {

  /**
   * Full key from the top of the tree, whose last component is the node's name; added, removed and
   * rename reassign it.
   */
  private CompositeName compositeKey;
  private final String nodeDescription;
  private Node parentNode;
  /**
   * cloneDataTo passes this reference on as is, so a clone shares the same linked node.
   */
  private Node linkedNode;
  private String validationMessage;
  private ValidationStatusEnum validationStatus;
  private Object data;

  /**
   * Stays null until a setter or cloneDataTo assigns it, since the constructor leaves it unset.
   */
  private SelectionStatusEnum selectionStatus;

  /**
   * Walks a snapshot of the map's values taken at construction, so nodes added or removed during
   * the walk do not change what it returns. It yields nodes strictly deeper than rootNode, level
   * by level, in NodeComparator order within a level.
   */
  public class NodeIterator implements NodeIterable {

    /**
     * Passing this as maxDepth turns off the depth test, so the scan never ends early and reads
     * the whole tail.
     */
    public final static int UNBOUNDED_DEPTH = 1000000;

    private final int maxDepth;

    private final Node rootNode;

    private Iterator iterator;

    private Node currentNode;

    private Node peekedNode;

    private boolean endOfIteration = false;

    private NodeIterator(Node rootNode, int maxDepth) {
      super();
      this.rootNode = rootNode;
      this.maxDepth = maxDepth;
      createTailIterator(rootNode);
    }

    private void createTailIterator(Node rootNode) {
      CompositeName tailKey = null;
      // The cast assumes rootMap returns a TreeMap, which tailMap needs.
      TreeMap rootMap = (TreeMap) this.rootNode.rootMap();

      // If the root's key is not in the map, or extending it fails, the walk runs over a new empty
      // map and yields nothing.
      if (rootMap.containsKey(rootNode.getKey())) {
        try {
          tailKey = cloneKey(rootNode.getKey());
          // The extra component gives a key one level longer than the root's that shares its
          // prefix. Because shorter keys sort first, the tail skips the root and every shallower
          // key. For example, root a/b gives a/b/\000, after which come a/b/x, a/c/y and all
          // deeper keys.
          tailKey.add("\000");
        }
        catch (Exception e) {
          tailKey = null;
        }
      }

      Map tailMap = null;

      if (tailKey != null) {
        tailMap = rootMap.tailMap(tailKey);
      }
      else {
        tailMap = createMap();
      }

      // Copying the values into a list is what detaches the walk from later changes to the map.
      ArrayList tailValues = new ArrayList(tailMap.values());
      iterator = tailValues.iterator();
    }

    private void peekNextNode() {

      if (!endOfIteration) {
        boolean inRange;
        boolean isDecendent;

        while (iterator.hasNext() && peekedNode == null) {
          Node node = (Node)iterator.next();
          int relativeDepth = node.depth() - rootNode.depth();

          // A relative depth above zero leaves out the root itself.
          inRange = (relativeDepth <= maxDepth && relativeDepth > 0) ||
              maxDepth == UNBOUNDED_DEPTH;

          isDecendent = node.getKey().startsWith(rootNode.getKey());

          // A descendant in range is kept. A descendant that is too deep, or an in-range node
          // under another parent, is skipped, and the loop reads on.
          if (inRange && isDecendent) {
            peekedNode = node;
          }
          else if (inRange == false && isDecendent == false) {
            endOfIteration = true;
            return;
          }
        }
      }
    }

    private Iterator getIterator() {
      return iterator;
    }

    /**
     * Returns null instead of throwing once nothing is left. Because it calls hasNext itself, it
     * works without a prior hasNext call.
     */
    public Node next() {
      if (hasNext()) {
        currentNode = peekedNode;
        peekedNode = null;
      }
      else {
        currentNode = null;
      }

      return currentNode;
    }

    public boolean hasNext() {
      peekNextNode();
      return peekedNode != null;
    }

    /**
     * Gives the depth of the last node returned, relative to rootNode, or 0 before the first next
     * and after the walk ends.
     */
    public int depth() {
      int relativeDepth = 0;
      if (currentNode != null) {
        relativeDepth = currentNode.depth() - rootNode.depth();
      }
      return relativeDepth;
    }

  }

  /**
   * The key is parsed as a composite name, so "a/b" becomes two components, and a malformed key
   * throws InvalidNameException.
   */
  public Node(String key, String description) throws InvalidNameException {
    super();
    this.compositeKey = new CompositeName(key);
    this.validationStatus = ValidationStatusEnum.UNKNOWN;
    this.validationMessage = "";
    this.nodeDescription = description;
  }

  public static NodeIterable nodeIterator(Node root, int maxDepth) {
    // The iterator is an inner instance bound to root, which is how it reaches root.rootMap().
    return root.new NodeIterator(root, maxDepth);
  }

  public abstract Map rootMap();

  public abstract Node add(Node node);

  public abstract Node addTree(Node tree) throws CloneNotSupportedException;

  public abstract Node remove();

  public abstract Node remove(String key);

  public abstract Node child(String key);

  public abstract Node descendent(String absoluteKey);

  public abstract Object clone() throws CloneNotSupportedException;

  /**
   * Uses the deepest component equal to type and returns the node at that prefix. For example, for
   * a/x/b/x/c and type x, matches at positions 2 and 4 give the prefix a/x/b/x. The result can be
   * this node itself, or null if nothing matches or no node has that key.
   */
  public final Node ancestor(String type) {
    Node ancestor = null;

    CompositeName key = getKey();

    CompositeName ancestorKey;

    int depth = -1;
    int index = 1;

    for (Enumeration names = key.getAll(); names.hasMoreElements(); index++) {
      String name = (String)names.nextElement();
      if (name.equals(type)) {
        depth = index;
      }
    }

    if (depth != -1) {
      ancestorKey = (CompositeName)key.getPrefix(depth);
      ancestor = getAbsolute(this, ancestorKey.toString());
    }

    return ancestor;
  }

  public final boolean isRoot() {
    boolean isRoot = getParent() == null;
    return isRoot;
  }

  /**
   * Equal keys count as a prefix, so a node is its own ancestor by this test.
   */
  public final boolean isAncestorOf(Node target) {
    CompositeName key = getKey();
    CompositeName descendantKey = target.getKey();

    boolean isAncestor = descendantKey.startsWith(key);
    return isAncestor;
  }

  /**
   * The lookup uses whatever map root.rootMap returns, so any node of the tree can serve as root.
   * An unparsable key gives null.
   */
  public final static Node getAbsolute(Node root, String absoluteKey) {
    Node node = null;
    CompositeName key;

    try {
      key = new CompositeName(absoluteKey);
      node = (Node)root.rootMap().get(key);
    }
    catch (InvalidNameException e) {
      node = null;
    }

    return node;
  }

  /**
   * NodeIterator's tail-map walk depends on maps being ordered by NodeComparator.
   */
  final Map createMap() {
    NodeComparator nodeComparator = new NodeComparator();
    Map nodeMap = new TreeMap(nodeComparator);

    return nodeMap;
  }

  /**
   * Builds a new key and leaves parentKey unchanged. If key fails to parse, the copy of the parent
   * key comes back without it.
   */
  final CompositeName createKey(CompositeName parentKey, String key) {
    CompositeName tempKey = cloneKey(parentKey);
    CompositeName thisKey;
    try {
      thisKey = new CompositeName(key);
      tempKey.addAll(thisKey);
    }
    catch (InvalidNameException e) {
    }

    return tempKey;
  }

  /**
   * Copies by going through the string form and returns null if that string does not parse back.
   */
  final CompositeName cloneKey(CompositeName key) {
    CompositeName tempKey = null;
    try {
      tempKey = new CompositeName(key.toString());
    }
    catch (InvalidNameException e) {
    }
    return tempKey;
  }

  /**
   * Returns null when clone is unsupported, and callers check for that.
   */
  final Node cloneNode() {
    Node clonedNode = null;

    try {
      clonedNode = (Node)clone();
    }
    catch (CloneNotSupportedException e) {
    }

    return clonedNode;
  }

  /**
   * A detached node keeps only its name as a one-component key, so a/b/c becomes c.
   */
  final void removed() throws InvalidNameException {
    this.parentNode = null;
    String key = name();
    this.compositeKey = new CompositeName(key);
  }

  /**
   * parentNode must be non-null. The key is rebuilt from the parent's current key, so parent a/b
   * and name c give a/b/c.
   */
  final void added(Node parentNode) {
    this.parentNode = parentNode;
    compositeKey = createKey(parentNode.getKey(), name());
  }

  /**
   * The linked node and linked object are passed as shared references, while the message gets a
   * new String.
   */
  protected void cloneDataTo(Node newNode) {
    newNode.setLinkedNode(getLinkedNode());
    newNode.setValidationMessage(new String(getValidationMessage()));
    newNode.setValidationStatus(getValidationStatus());
    newNode.setSelectionStatus(getSelectionStatus());
    newNode.setLinkedObject(getLinkedObject());
  }

  /**
   * Copies sourceParent's subtree under this node by cloning each child, adding it, and recursing
   * from the added copy. The result is whatever the last recursive call returned, which is null at
   * a level with no children.
   */
  final Node addDescendents(Node sourceParent) {
    Node rootNode = null;

    for (NodeIterable sourceIt = sourceParent.children(); sourceIt.hasNext();) {
      Node sourceNode = sourceIt.next();
      Node tempNode = sourceNode.cloneNode();
      if (tempNode != null) {
        Node nextNode = add(tempNode);
        if (nextNode != null) {
          rootNode = nextNode.addDescendents(sourceNode);
        }
      }
    }

    return rootNode;
  }

  public final Node root() {
    Node root = null;

    if (parentNode != null) {
      root = parentNode.root();
    }
    else {
      root = this;
    }
    return root;
  }

  public final String name() {
    // Returns null for a key with no components.
    int numElements = compositeKey.size();
    String name = null;
    if (numElements >= 1) {
      name = (String)compositeKey.get(numElements - 1);
    }
    return name;
  }

  public final String key() {
    String key = compositeKey.toString();
    return key;
  }

  /**
   * For example, root a/b and this node a/b/c/d give c/d. If rootNode is not an ancestor, the full
   * key is returned.
   */
  public final String relativeKey(Node rootNode) {
    String relativeKey = key();

    if (rootNode.isAncestorOf(this)) {
      relativeKey = getKey().getSuffix(rootNode.getKey().size()).toString();
    }

    return relativeKey;
  }

  public final int depth() {
    // A one-component key has depth 0.
    int depth = getKey().size() - 1;
    return depth;
  }

  public final int relativeDepth(Node ancestor) {
    if (ancestor.isAncestorOf(this)) {
      return depth() - ancestor.depth();
    }
    else {
      return depth();
    }
  }

  public final NodeIterable children() {
    return nodeIterator(this, 1);
  }

  public final NodeIterable descendants() {
    return nodeIterator(this, NodeIterator.UNBOUNDED_DEPTH);
  }

  /**
   * The list is built when the iterable is created and runs from the nearest ancestor to the
   * top-level one.
   */
  public final NodeIterable ancestors() {

    NodeIterable nodeIterable = new NodeIterable() {
      ArrayList ancestorList = ancestors(getKey());
      Iterator iterator = ancestorList.iterator();
      int depth = ancestorList.size() - 1;

      public int depth() {
        // Returns the current value and then decrements, so it must be called once per next. For
        // a/b/c the nodes are a/b then a, and depth gives 1 then 0.
        return depth--;
      }

      public boolean hasNext() {
        return iterator.hasNext();
      }

      public Node next() {
        Node node = (Node)iterator.next();
        return node;
      }
    };

    return nodeIterable;
  }

  private ArrayList ancestors(CompositeName totalKey) {
    ArrayList ancestorList = new ArrayList();

    for (int keySize = totalKey.size() - 1; keySize > 0;) {
      CompositeName tempKey = (CompositeName)totalKey.getPrefix(keySize);
      // This entry is null when no node holds that prefix key.
      Node tempNode = getAbsolute(this, tempKey.toString());

      ancestorList.add(tempNode);
      --keySize;
    }

    return ancestorList;
  }

  public CompositeName getKey() {
    return compositeKey;
  }

  public String getDescription() {
    return nodeDescription;
  }

  public Node getParent() {
    return parentNode;
  }

  public Node getLinkedNode() {
    return linkedNode;
  }

  public void setLinkedNode(Node target) {
    linkedNode = target;
  }

  public String getValidationMessage() {
    return validationMessage;
  }

  public ValidationStatusEnum getValidationStatus() {
    return validationStatus;
  }

  public void setValidationMessage(String message) {
    validationMessage = message;
  }

  public void setValidationStatus(ValidationStatusEnum status) {
    validationStatus = status;
  }

  public SelectionStatusEnum getSelectionStatus() {
    return selectionStatus;
  }

  public void setSelectionStatus(SelectionStatusEnum status) {
    selectionStatus = status;
  }

  /**
   * Sets this node and then recurses through the children, so the whole subtree ends with the same
   * status and message.
   */
  public void setAllValidationInfo(ValidationStatusEnum validationStatus,
      String validationMessage) {

    setValidationStatus(validationStatus);
    setValidationMessage(validationMessage);

    NodeIterable iterable = children();

    while (iterable.hasNext()) {
      Node treeNode = (Node)iterable.next();
      treeNode.setAllValidationInfo(validationStatus, validationMessage);
    }
  }

  public void setAllSelectionStatuses(SelectionStatusEnum selectionStatus) {
    setSelectionStatus(selectionStatus);

    for (NodeIterable treeNodes = children(); treeNodes.hasNext();) {
      Node treeNode = (Node)treeNodes.next();
      treeNode.setAllSelectionStatuses(selectionStatus);
    }
  }

  /**
   * Visits nodes in preorder and checks aborted on entering each one. After the command aborts,
   * every later node returns without executing, though the loops still reach them.
   */
  public void processCommand(INodeCommand command) {
    NodeIterable iterator;
    Node linkedNode;

    if (!command.aborted()) {
      command.execute(this);

      iterator = this.children();

      while (iterator.hasNext()) {
        linkedNode = (Node)iterator.next();
        linkedNode.processCommand(command);
      }
    }
  }

  public Node add(ITreeBuilder treeBuilder, String ext, String description)
      throws TreeBuilderException {

    Node leaf = treeBuilder.createNode(this, ext, description);

    return leaf;
  }

  /**
   * Fails if this node or any descendant is INVALID and stops at the first one found. Each
   * descendant's own call scans its own subtree again.
   */
  public boolean isTreeValid() {
    boolean isValid = this.isNodeValid();

    if (!isValid) {
      return isValid;
    }

    for (NodeIterable iterator = this.descendants(); iterator.hasNext();) {
      Node node = iterator.next();
      isValid = node.isTreeValid();
      if (!isValid) {
        return isValid;
      }
    }

    return isValid;
  }

  /**
   * Only INVALID fails here, so UNKNOWN counts as valid.
   */
  private boolean isNodeValid() {
    boolean isValid = true;
    if (getValidationStatus().equals(ValidationStatusEnum.INVALID)) {
      isValid = false;
    }

    return isValid;
  }

  public void setLinkedObject(Object data) {
    this.data = data;
  }

  public Object getLinkedObject() {
    return data;
  }

  /**
   * Yields only descendants, not this node, whose status equals targetStatus, looking ahead one
   * match the way NodeIterator does. depth reports the last match's depth relative to this node.
   */
  public NodeIterable getNodesStatusIterator(
      final ValidationStatusEnum targetStatus) {
    NodeIterable nodeIterator = new NodeIterable() {
      NodeIterable nodeIterator = nodeIterator(Node.this,
          NodeIterator.UNBOUNDED_DEPTH);

      Node peekedNode = null;

      public boolean hasNext() {
        Node tempNode = null;

        while ((peekedNode == null) && (nodeIterator.hasNext())) {
          tempNode = (Node)nodeIterator.next();
          ValidationStatusEnum nodeStatus = tempNode.getValidationStatus();
          if (nodeStatus.equals(targetStatus)) {
            peekedNode = tempNode;
          }
        }

        return peekedNode != null;
      }

      public Node next() {
        Node nextNode = null;
        if ((peekedNode == null) && (!hasNext())) {
          return nextNode;
        }
        nextNode = peekedNode;
        peekedNode = null;
        return nextNode;
      }

      public int depth() {
        return nodeIterator.depth();
      }
    };
    return nodeIterator;
  }

  /**
   * The copy gets the parsed new key and is added to the parent. This node's children are then
   * copied under it before this node is removed, so the old subtree still exists while it is being
   * copied. Returns whatever parentNode.add returned.
   */
  public Node rename(String newKey) throws InvalidNameException {

    Node copyNode = cloneNode();
    copyNode.compositeKey = new CompositeName(newKey);

    Node newNode = parentNode.add(copyNode);

    for (NodeIterable nodeIterator = children(); nodeIterator.hasNext();) {
      Node tempNode = nodeIterator.next();
      try {
        newNode.addTree(tempNode);
      }
      catch (CloneNotSupportedException e) {
        e.printStackTrace();
      }
    }

    remove();

    return newNode;
  }

  /**
   * Places insertNode between this node and its children by moving each child under insertNode and
   * then attaching insertNode here. Removing children inside the loop works because the children
   * walk reads a snapshot.
   */
  public void insertNode(Node insertNode) {

    for (NodeIterable iterable = children(); iterable.hasNext();) {
      Node childNode = iterable.next();
      Node tempNode = childNode.remove();
      try {
        insertNode.addTree(tempNode);
      }
      catch (CloneNotSupportedException e) {
        e.printStackTrace();
      }
    }

    try {
      addTree(insertNode);
    }
    catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
  }

  public static ITreeBuilder getDefaultTreeBuilder() {
    return new DefaultTreeBuilder();
  }

  public static class DefaultTreeBuilder  implements ITreeBuilder {
    public Node createNode(Node parentNode, String key,
        String description) throws TreeBuilderException {

      Node node = null;

      try {

        // Only a Container parent is accepted: a key with a dot becomes a Leaf and any other key
        // becomes a Container, so "x.txt" gives a Leaf and "dir" gives a Container.
        if (parentNode instanceof Container && key.indexOf(".") != -1) {
          node = parentNode.add(new Leaf(key, description));
        }
        else if (parentNode instanceof Container) {
          node = parentNode.add(new Container(key, description));
        }
        else {
          // throw exception
          throw new TreeBuilderException("Invalid node for ITreeBuilder");
        }
      }
      catch (InvalidNameException e) {
        // A key that fails to parse gives the same exception as a wrong parent type.
        throw new TreeBuilderException("Invalid node for ITreeBuilder");
      }

      return node;
    }
  }  
}
