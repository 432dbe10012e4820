package com.inet.helpdesk.plugins.inventory.server.internal.tree;

import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetFieldValue;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNode;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNodeInfo;
import com.inet.helpdesk.plugins.inventory.server.internal.AssetClientHandlingImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of a tree node which includes all necessary data mostly of tree structures.
 */
public class InternalTreeNode {

  private AssetNodeIdentifier id;

  /**
   * Null means the node is closed, and an empty list means it is opened without children. isOpened
   * and the searches depend on this difference.
   */
  private List<InternalTreeNode> children;

  /**
   * Flag for used with tree structure to mark a node as a parent node with more nodes than allowed<br>
   * So this is normally a node with a grouping and we have more values of the grouping than shown.
   */
  private boolean hasMoreNodes;
  /**
   * Temporary variable used in the creation of tree structures.<br>
   * The limit to creation of all children is exceeded.
   */
  private int numOfMoreNodes;
  /**
   * Flag for a tree or structure node which is the artificial dummy node for node with children but we have no
   * direct/cheap access to them like assets on the root level of a tree
   */
  private boolean searchDummy;

  /**
   * Temporarily variable for reload of single nodes in tree structures
   */
  private InternalTreeNode tempSubTree;

  /**
   * Defines whether the node has children.<br>
   * It is initialized with true for every node that is not a device, null otherwise.
   */
  private Boolean hasChildren;

  /**
   * @param id of this node
   */
  public InternalTreeNode( AssetNodeIdentifier id )
  {
    this.id = id;
    // Device nodes keep hasChildren null. All other nodes start with true until a builder sets it.
    if( !id.isDevice() ) {
      this.hasChildren = true;
    }
  }

  public Boolean getHasChildren() {
    return hasChildren;
  }

  public void setHasChildren( Boolean hasChildren ) {
    this.hasChildren = hasChildren;
  }

  @Nonnull public AssetNodeIdentifier getId() {
    return id;
  }

  public List<InternalTreeNode> getChildren() {
    return children;
  }

  public void setChildren( List<InternalTreeNode> children ) {
    this.children = children;
  }

  /**
   * Is this node to be expected opened in a client
   * 
   * @return true, if the node has a list of children
   */
  public boolean isOpened() {
    return children != null;
  }

  /**
   * Check, whether the node has a child with the specified id.
   * 
   * @param id node identification
   * @return true, if the node has a child with this id
   */
  public boolean contains( AssetNodeIdentifier id ) {
    if( children != null ) {
      // Checks only direct children, not deeper levels.
      return children.stream().anyMatch( c -> c.getId().equals( id ) );
    }
    return false;
  }

  /**
   * Search for and direct child node with the id.
   * 
   * @param id node identification
   * @return InternalTreeNode the node or null if it can not be found
   */
  public InternalTreeNode findDirectChild( AssetNodeIdentifier id ) {
    if( children != null ) {
      return children.stream().filter( c -> c.getId().equals( id ) ).findFirst().orElse( null );
    }
    return null;
  }

  /**
   * Search for a node with the id in this node or one of its children.
   * 
   * @param id node identification
   * @return InternalTreeNode the node or null if it can not be found
   */
  public InternalTreeNode find( AssetNodeIdentifier id ) {
    if( Objects.equals( id, this.id ) ) {
      return this;
    }
    if( children != null ) {
      // Depth first in child order, so if an id appears more than once, the match in the earliest
      // branch wins.
      return children.stream().map( c -> c.find( id ) ).filter( Objects::nonNull ).findFirst().orElse( null );
    }
    return null;
  }

  /**
   * Search for a node with the id in this node or one of its children and if found also return its parent node.
   * 
   * @param id node identification
   * @param parentNodeId the parent node id of this node, or null for the root node
   * @return the node or null if it can not be found
   */
  public @Nullable NodeWithParent findWithParent( AssetNodeIdentifier id, AssetNodeIdentifier parentNodeId ) {
    if( Objects.equals( id, this.id ) ) {
      return new NodeWithParent( this, parentNodeId );
    }
    if( children != null ) {
      // Each child is searched with this node's id as its parent, so the returned parent is always
      // the direct one.
      return children.stream().map( c -> c.findWithParent( id, this.id ) ).filter( Objects::nonNull ).findFirst()
                     .orElse( null );
    }
    return null;
  }

  public void openNode() {
    // Any existing children are discarded and replaced by an empty, opened list.
    children = new ArrayList<>();
  }

  public void closeNode() {
    children = null;
  }

  @Override
  public String toString() {
    return "InternalTreeNode [id=" + id + ", children=" + children + ", hasMoreNodes=" + hasMoreNodes
           + ", searchDummy=" + searchDummy + ", hasChildren=" + hasChildren + "]";
  }

  public void setHasMoreNodes( boolean hasMoreNodes ) {
    this.hasMoreNodes = hasMoreNodes;
  }

  public boolean hasMoreNodes() {
    return hasMoreNodes;
  }

  public boolean isSearchDummy() {
    return searchDummy;
  }

  public void setSearchDummy( boolean searchDummy ) {
    this.searchDummy = searchDummy;
  }

  public InternalTreeNode copyDeep() {
    // The constructor sets hasChildren, which is then overwritten. numOfMoreNodes is not carried
    // over, so the copy starts at 0.
    InternalTreeNode copy = new InternalTreeNode( this.id );
    copy.hasMoreNodes = this.hasMoreNodes;
    copy.searchDummy = this.searchDummy;
    copy.hasChildren = this.hasChildren;
    if( this.children != null ) {
      copy.children = new ArrayList<>( this.children.size() );
      this.children.forEach( c -> copy.children.add( c.copyDeep() ) );
    }
    if( tempSubTree != null ) {
      copy.tempSubTree = tempSubTree.copyDeep();
    }
    return copy;
  }

  public int getNumOfMoreNodes() {
    return numOfMoreNodes;
  }

  public void setNumOfMoreNodes( int numOfMoreNodes ) {
    this.numOfMoreNodes = numOfMoreNodes;
  }

  public InternalTreeNode getTempSubTree() {
    return tempSubTree;
  }

  public void setTempSubTree( InternalTreeNode tempSubTree ) {
    this.tempSubTree = tempSubTree;
  }

  /**
   * Tracks down the node with the specified id and returns the complete path to this node.<br>
   * First node is this and last the child with the specified identification.
   * 
   * @param id node identification which should have a path
   * @return the list of nodes from this to the node with the id or null if it can not be found
   */
  public List<InternalTreeNode> getPathTo( AssetNodeIdentifier id ) {
    if( Objects.equals( id, this.id ) ) {
      ArrayList<InternalTreeNode> arrayList = new ArrayList<>();
      arrayList.add( this );
      return arrayList;
    } else if( children != null ) {
      List<InternalTreeNode> list = children.stream()
                                            .map( c -> c.getPathTo( id ) )
                                            .filter( Objects::nonNull )
                                            .findFirst()
                                            .orElse( null );
      if( list != null ) {
        // Each level puts itself in front on the way back up, so for root, group and device the
        // list reads [root, group, device].
        list.add( 0, this );
      }
      return list;
    } else {
      return null;
    }
  }

  /**
   * Convert internal tree to external tree for clients<br>
   * This also calls recursiv to the children of this node
   * 
   * @param source the asset clienthandling correct with this node
   * @param parent the identifier of the parent, may be null
   * @return TreeNode the structure as external tree
   */
  public TreeNode toExternalNode( AssetClientHandlingImpl source, AssetNodeIdentifier parent ) {
    // Children are converted before this node's info is fetched. The returned node keeps this list
    // and nodeInfo as they are now, but reads hasMoreNodes live from this node.
    List<TreeNode> children = new ArrayList<>();
    if( this.children != null ) {
      // Children get this node's id as their parent.
      this.children.forEach( c -> children.add( c.toExternalNode( source, id ) ) );
    }
    TreeNodeInfo nodeInfo = source.getNodeInfo( id, new NodeWithParent( this, parent ) );
    return new TreeNode()
    {

      @Override
      public boolean isSearchDummy() {
        return nodeInfo.isDummySearchNode();
      }

      @Override
      public boolean isArchived() {
        return nodeInfo.isArchived();
      }

      @Override
      public boolean hasMoreNodes() {
        return InternalTreeNode.this.hasMoreNodes;
      }

      @Override
      public AssetNodeIdentifier getId() {
        return nodeInfo.getId();
      }

      @Override
      public AssetFieldValue getIcon() {
        return nodeInfo.getIcon();
      }

      @Override
      public String getDisplayName() {
        return nodeInfo.getDisplayName();
      }

      @Override
      public List<TreeNode> getChildren() {
        return children;
      }
    };
  }

  /**
   * Gets the parent node of a node<br>
   * If the node is the root (no parent) null is returned. If the parent has no grouping left the identifier of the
   * root node is returned. Device nodes are not allowed.
   * 
   * @return AssetNodeIdentifier the id of the parent node
   */
  public AssetNodeIdentifier makeParentNode() {
    if( id.isDevice() ) {
      // A device has no grouping path, so asking for its parent is rejected.
      throw new IllegalStateException();
    }
    if( id.isRoot() ) {
      return null;
    } else {
      // The last grouping level is dropped, so groupings [A, B] give [A], and a single grouping
      // [A] gives ROOT.
      List<AssetNodeIdentifier.Grouping> parent = id.getGrouping().subList( 0, id.getGrouping().size() - 1 );
      if( parent.isEmpty() ) {
        return AssetNodeIdentifier.ROOT;
      } else {
        return new AssetNodeIdentifier( parent );
      }
    }
  }

}
