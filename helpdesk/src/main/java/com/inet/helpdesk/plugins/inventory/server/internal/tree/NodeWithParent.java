package com.inet.helpdesk.plugins.inventory.server.internal.tree;

import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class for a node containing the node itself and a reference to its parent id.
 */
public class NodeWithParent
{

  /**
   * Both fields are set only in the constructor; there are no setters.
   */
  private InternalTreeNode node;

  /**
   * Null marks the node as the top of its tree.
   */
  private AssetNodeIdentifier parent;

  /**
   * Generates a new helper container.
   * 
   * @param node cannot be null
   * @param parent if the node is a root node then the parent is null, for nodes with parent an identifier must exist
   */
  public NodeWithParent( @Nonnull InternalTreeNode node,
                         @Nullable AssetNodeIdentifier parent )
  {
    this.node = node;
    this.parent = parent;
  }

  public @Nonnull InternalTreeNode getNode() {
    return node;
  }

  public @Nullable AssetNodeIdentifier getParent() {
    return parent;
  }
}
