package com.dralavik.util.linkedtree;

/**
 * A command run on every node of a tree, depth first, by
 * Node.processCommand until it reports itself aborted.
 */
public interface INodeCommand {

  public boolean aborted();

  public void execute(Node node);
}
