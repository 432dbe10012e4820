package com.inet.helpdesk.plugins.inventory.server.internal.tree;

import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings;
import com.inet.id.GUID;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * Holds information and user view settings for the creation of a structure tree
 */
public class StructureInfo
{
  /**
   * Type of the node structure call
   */
  public static enum TYPE {
                           /**
                            * A simple tree
                            */
                           Tree,
    /**
     * A tree with grouping
     */
    Structure
  }

  /**
   * Starts at 0 and is raised only by deeper.
   */
  private int currentDepth = 0;

  private int maxDepth;

  private TYPE type;

  /**
   * Number of added nodes, shared with all deeper levels
   */
  private AtomicInteger numberOfNodes = new AtomicInteger( 0 );

  /**
   * The max number of nodes for the structure
   */
  private int nodeLimit;

  /**
   * The current tree structure if this has a extern id (expanded)
   */
  private InternalTreeNode currentStructure;

  /**
   * Use a comparator for current recursiv process
   */
  private Comparator<GUID> comparator;

  /**
   * The user based settings for the tree structure
   */
  private ClientTreeSettings settings;

  /**
   * The comparator starts as null and the node counter starts at 0.
   */
  public StructureInfo( int maxDepth, TYPE type, int nodeLimit, ClientTreeSettings settings,
                        InternalTreeNode currentStructure )
  {
    this.maxDepth = maxDepth;
    this.type = type;
    this.settings = settings;
    this.currentStructure = currentStructure;
    this.nodeLimit = nodeLimit;
  }

  public int getCurrentDepth() {
    return currentDepth;
  }

  public int getMaxDepth() {
    return maxDepth;
  }

  public StructureInfo deeper() {
    // The node counter and the comparator are shared with the copy, not copied. limitReached
    // therefore counts nodes added on all levels.
    StructureInfo structureInfo = new StructureInfo( maxDepth, type, nodeLimit, settings, currentStructure );
    structureInfo.currentDepth = currentDepth + 1;
    structureInfo.numberOfNodes = this.numberOfNodes;
    structureInfo.comparator = this.comparator;
    return structureInfo;
  }

  public TYPE getType() {
    return type;
  }

  public void addedNode() {
    numberOfNodes.incrementAndGet();
  }

  public boolean limitReached() {
    // With a limit of 0 or less, the limit counts as reached before any node is added.
    return numberOfNodes.get() >= nodeLimit;
  }

  public @Nullable InternalTreeNode getCurrentStructure() {
    return currentStructure;
  }

  public int getNodeLimit() {
    return nodeLimit;
  }

  @Nullable
  Comparator<GUID> getComparator() {
    return comparator;
  }

  void setComparator( Comparator<GUID> comparator ) {
    this.comparator = comparator;
  }

  public ClientTreeSettings getSettings() {
    return settings;
  }
}
