package com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration;

import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.core.model.ImageDisplayables;
import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.dialogs.orderdata.model.ClassificationModel;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.PriorityModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.shared.rpc.QueryParameter;

import inet.HelpDeskClient;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Defines a node in the ordertree and contains configuration of this group node.<br>
 * represents a simple tree node.
 */
public class OrderTreeNode implements Comparable<OrderTreeNode> {

  /** Unchanged content and version value of node.<br> */
  public static final int UNCHANGED = 0;

  /** Version value has been changed since the last update.<br> */
  public static final int VERSION_CHANGED = 1;

  /** Other node value has been changed since the last update.<br> */
  public static final int VALUE_CHANGED = 2;

  /** Inner structure of the node has been changed.<br> */
  public static final int STRUCTURE_CHANGED = 3;

  // Static fields
  /** Collator used to compare strings.<br> */
  private static Collator textCollator = HelpDeskClient.getCollator();

  // Fields
  /** The group of tickets this node defines.<br> */
  private String groupName;

  /** The caption of this node.<br> */
  private String nodeCaption;

  /** The icon name of this node.<br> */
  private String nodeImage;

  /** List of SQL parameters this node represents.<br> */
  private QueryParameter[] nodeSql;

  /** Order count in this group.<br> */
  private int allOrders = 0;

  /** Count of new orders in this group.<br> */
  private int newOrders = 0;

  /** Version value of this group in this node.<br> */
  private int version = -1;

  /** True, if this node has been highlighted in the tree.<br> */
  private boolean highLight = false;

  /** True, if this node is a workflow node and only the data structure.<br> */
  private boolean workflowNode = false;

  /** The key value to identify the unique node inside its parent context. Sometimes it is a model, sometimes
  a string.<br> */
  private Object keyValue;

  /** Defines the list of child elements.<br> */
  private ArrayList<OrderTreeNode> childs;

  /** Defines the node of the parent.<br> */
  private OrderTreeNode parent;

  /** True, if this node has been expanded the last update, false if not.<br> */
  private boolean stateExpanded = false;

  /** Contains the last state of valuechanging.<br> */
  private int valueChanged = UNCHANGED;

  /**
   * Creates a new instance of OrderTreeNode, but only for internal use.<br>
   */
  protected OrderTreeNode() {

  }

  /**
   * Compares the nodes to each other.<br>
   * In this implementation the SQL parameters of the nodes are compared, because other elements can change through the user.
   * @param  toCompare The node to compare to.<br>
   * @return false, if the node is of another type than the comparing node, true if the node is of same type as 
   * comparing node.<br>
   */
  public boolean typeMatches(OrderTreeNode toCompare) {
    // Parameters are compared element by element. A null array matches only another null array.
    // toCompare must not be null.
    return nodeSql != null ? Arrays.equals(nodeSql, toCompare.nodeSql) : toCompare.nodeSql == null;
  }

  /**
   * Replicates this node to the given node definition and notices the structure changes.<br>
   * @param newValueDefiniton The node to replicate to.<br>
   */
  public void replicate(OrderTreeNode newValueDefiniton) {
    // SQL and caption are copied every time but never count as a change.
    nodeSql = newValueDefiniton.nodeSql;
    nodeCaption = newValueDefiniton.nodeCaption;
    // Every replicate clears the previous state, including STRUCTURE_CHANGED, so
    // noticeStructureChanged must be called after replicate for it to stick.
    valueChanged = UNCHANGED;
    // Null and "" count as the same group name, so switching between them is not reported as a
    // change.
    String groupNameString = groupName == null ? "" : groupName;
    String newValueGroupNameString = newValueDefiniton.groupName == null ? "" : newValueDefiniton.groupName;
    // Counts, group name and highlight are copied only when at least one of them differs, and then
    // all four are copied together.
    if (allOrders != newValueDefiniton.allOrders || newOrders != newValueDefiniton.newOrders
        || !groupNameString.equals(newValueGroupNameString) || highLight != newValueDefiniton.highLight) {
      valueChanged = OrderTreeNode.VALUE_CHANGED;
      allOrders = newValueDefiniton.allOrders;
      newOrders = newValueDefiniton.newOrders;
      groupName = newValueDefiniton.groupName;
      highLight = newValueDefiniton.highLight;
    }
    // A version change is reported only when nothing else changed, because VALUE_CHANGED outranks
    // VERSION_CHANGED. The new version is still copied in both cases.
    if (version != newValueDefiniton.version) {
      if (valueChanged == UNCHANGED) {
        valueChanged = OrderTreeNode.VERSION_CHANGED;
      }
      version = newValueDefiniton.version;
    }
  }

  /**
   * Caused node comparison to report the node as changed entry.<br>
   */
  public void noticeStructureChanged() {
    // This state holds until the next replicate resets it.
    this.valueChanged = STRUCTURE_CHANGED;
  }

  /**
   * Returns information about changing of this node.<br>
   * Is valid after replicating the node.<br>
   * @return in state UNCHANGED, if the value of the node has not been modified, or otherwise
   * VERSION_CHANGED if the requested version is different, or VALUE_CHANGED if 
   * a field of this node has been modified, or STRUCTURE_CHANGED if a field on the structure has
   * changed (not content).<br>
   */
  public int getChanged() {
    return valueChanged;

  }

  /**
   * True, if this node has been expanded the last update call.<br>
   * @return true, if this node has been expanded, false if not.<br>
   */
  public boolean isStateExpanded() {
    return stateExpanded;
  }

  /**
   * Sets the expanded state of this node.<br>
   * Is used in the update algorithm to remember the expansion state of this node.<br>
   * @param stateExpanded True, if this node has been expanded at the last update call.<br>
   */
  public void setStateExpanded(boolean stateExpanded) {
    this.stateExpanded = stateExpanded;
  }

  /**
   * Sets the represented group name of this node.<br>
   * @param groupName The group name to set.<br>
   */
  public void setGroupName(String groupName) {
    // Null is stored as "", so the stored group name is never null after this call.
    if (groupName == null) {
      this.groupName = "";
    } else {
      this.groupName = groupName;
    }
  }

  /**
   * Returns the represented group name of this node.<br>
   * @return the represented group name of this node.<br>
   */
  public String getGroupName() {
    // This overwrites the stored group name when the key is a model, which replaces a value given
    // to setGroupName. CategoryModel is checked first, so a key that also matches ModelObject gets
    // its full path instead of its name.
    if(keyValue instanceof CategoryModel){
      groupName = ((CategoryModel)keyValue).getFullPath();
    } else if (keyValue instanceof ModelObject){
      groupName = ((ModelObject)keyValue).getName();
    }    
    return groupName;
  }

  /**
   * Returns the SQL parameter of this node.<br>
   * @return the SQL parameter of this node.<br>
   */
  public QueryParameter[] getNodeSql() {
    return nodeSql;
  }

  /**
   * Sets the SQL parameter of the group.<br>
   * @param nodeSql The SQL parameter of group.<br>
   */
  public void setNodeSql(QueryParameter[] nodeSql) {
    this.nodeSql = nodeSql;
  }

  /**
   * Sets the node caption of the ordertree.<br>
   * @param nodeCaption The node caption of the ordertree.<br>
   */
  public void setNodeCaption(String nodeCaption) {
    if (nodeCaption == null) {
      this.nodeCaption = "";
    } else {
      this.nodeCaption = nodeCaption;
    }
  }

  /**
   * Returns the node caption of the ordertree.<br>
   * @return the node caption of the ordertree.<br>
   */
  public String getNodeCaption() {
    return nodeCaption;
  }

  /**
   * Returns the image of the ordertree.<br>
   * @return The image of the ordertree.<br>
   */
  protected String getNodeImage() {
    // An image name from the key wins over the one set with setNodeImage.
    if (keyValue != null && keyValue instanceof ImageDisplayables) {
      return ((ImageDisplayables)keyValue).getImageName();
    }    
    return nodeImage;
  }

  /**
   * Sets the node image of the ordertree.<br>
   * @param nodeImage The node image of the ordertree.<br>
   */
  protected void setNodeImage(String nodeImage) {
    this.nodeImage = nodeImage;
  }

  /**
   * Returns the order count in the ordertree.<br>
   * @return The order count in the ordertree.<br>
   */
  public int getOrderCount() {
    return allOrders;
  }

  /**
   * Sets the order count in the ordertree.<br>
   * @param allOrders of the ordertree.<br>
   */
  protected void setOrderCount(int allOrders) {
    this.allOrders = allOrders;
  }

  /**
   * Returns the count of new orders in the ordertree.<br>
   * @return The count of new orders in the ordertree.<br>
   */
  protected int getNewOrderCount() {
    return newOrders;
  }

  /**
   * Sets the new order count in the ordertree.<br>
   * @param newOrders The new order count  in the ordertree.<br>
   */
  protected void setNewOrderCount(int newOrders) {
    this.newOrders = newOrders;
  }

  /**
   * Returns the last version value of this node (group).<br>
   * @return The last version value of this node (group).<br>
   */
  public int getVersion() {
    return version;
  }

  /**
   * Sets the version value of this node(group).<br>
   * @param version The version value of this node (group).<br>
   */
  protected void setVersion(int version) {
    this.version = version;
  }

  /**
   * Returns the highlight state of this node.<br>
   * @return The highlight state of this node.<br>
   */
  protected boolean isToHighlight() {
    return highLight;
  }

  /**
   * Sets the highlight state of this node.<br>
   * @param highLight The highlight state of this node.<br>
   */
  protected void setHighlight(boolean highLight) {
    this.highLight = highLight;
  }

  /**
   * Returns the workflow state of this node.<br>
   * True, if this node has got no graphical representation, it's only the data structure for the workflow.<br>
   * @return The workflow state of this node.<br>
   */
  public boolean isWorkflowNode() {
    return workflowNode;
  }

  /**
   * Sets the workflow state of this node.<br>
   * True, if this node has got no graphical representation, it's only the data structure for the workflow.<br>
   * @param workflowNode The workflow state of this node.<br>
   */
  protected void setWorkflowNode(boolean workflowNode) {
    this.workflowNode = workflowNode;
  }

  /**
   * Returns the key value to identify the unique node inside its parent context.<br>
   * @return The key value of this node.<br>
   */
  public Object getKeyValue() {
    return keyValue;
  }

  /**
   * Sets the key value to identify the unique node inside its parent context.<br>
   * @param keyValue The key value of this node.<br>
   */
  public void setKeyValue(Object keyValue) {
    this.keyValue = keyValue;
  }

  /**
   * Returns the parent node of this node.<br>
   * @return The parent node of this node.<br>
   */
  public OrderTreeNode getParent() {
    return parent;
  }

  /**
   * Returns the child node for the given index.<br>
   * @param index The index to get the child from.<br>
   * @return The child node for the given index, null if index is out of range.<br>
   */
  public OrderTreeNode getChildAt(int index) {
    // An index out of range, or having no children, gives null rather than an exception.
    if (childs != null && index >= 0 && index < childs.size()) {
      return childs.get(index);
    }
    return null;
  }

  /**
   * Returns the count of the children.<br>
   * @return The count of the children.<br>
   */
  public int getChildCount() {
    return childs == null ? 0 : childs.size();
  }

  /**
   * Adds the given node as child to this node and removes it from his previous parent.<br>
   * @param child The child node to add.<br>
   */
  public void addChild(OrderTreeNode child) {
    if (child == null) {
      return;
    }
    if (childs == null) {
      childs = new ArrayList<>();
    }
    // A node has at most one parent. Detaching it first keeps it out of two child lists. Re-adding
    // it to the same parent moves it to the end.
    if (child.parent != null) {
      child.parent.removeChild(child);
    }
    child.parent = this;
    childs.add(child);
  }

  /**
   * Removes the node at the given index from this node.<br>
   * @param index Position of child to remove.<br>
   */
  public void removeChildAt(int index) {
    removeChild(getChildAt(index));
  }

  /**
   * Inserts a child node at the given index.<br>
   * @param newChild The child node to insert.<br>
   * @param index The index position of the child node.<br>
   */
  public void insertChildAt(OrderTreeNode newChild, int index) {
    // newChild must not be null. The index must be between 0 and the child count, or add throws.
    // If newChild is already a child here, the index applies to the list after it was removed.
    if (childs == null) {
      childs = new ArrayList<>();
    }
    if (newChild.parent != null) {
      newChild.parent.removeChild(newChild);
    }
    newChild.parent = this;
    childs.add(index, newChild);
  }

  /**
   * Removes the given node from the children list of this node, only if the given child is a child of this node.<br>
   * @param child The child node to remove.<br>
   */
  protected void removeChild(OrderTreeNode child) {
    // Only a real child is detached. A null child, for example from removeChildAt with a bad
    // index, does nothing.
    if (childs == null || child == null || child.parent != this) {
      return;
    }
    childs.remove(child);
    child.parent = null;
  }

  /**
   * Callback method from the tree node to remove the parent referenze.<br>
   * This is called by a tree node if the parent was removed explicitly.<br>
   */
  public void removeParentReferenz() {
    // This clears only the child side. The former parent's child list is left unchanged.
    this.parent = null;
  }

  /**
   * Sorts the whole tree recursively.<br>
   */
  protected void doSorting() {
    // Children are sorted first, so each level is ordered bottom-up.
    if (childs != null && childs.size() > 0) {
      for (int i = 0; i < childs.size(); i++) {
        childs.get(i).doSorting();
      }
      if (childs.size() > 1) {
        Collections.sort(childs);
      }
    }
  }

  @Override
  public int compareTo(OrderTreeNode other){
    // Workflow keys must be Integers, or the cast fails. Workflow nodes sort after every other
    // node.
    if(isWorkflowNode() && other.isWorkflowNode()){
      return ((Integer)keyValue).compareTo((Integer)other.keyValue);
    }
    if(isWorkflowNode()){
      return 1;
    } else if(other.isWorkflowNode()){
      return -1;
    }
    //resource nodes are sorted by name and after all other nodes
    if(keyValue instanceof ResourceModel && other.keyValue instanceof ResourceModel){
      return textCollator.compare(((ResourceModel)keyValue).getName(), ((ResourceModel)other.keyValue).getName());
    } else if(other.keyValue instanceof ResourceModel){
      return -1;
    } else if(keyValue instanceof ResourceModel){
      return 1;
    }
    //first - look on priority
    if (keyValue instanceof PriorityModel && other.keyValue instanceof PriorityModel) {
      // Higher priority ids sort first. For example, ids 3 and 1 give 1 - 3 = -2, so the node with
      // 3 comes before the node with 1.
      return ((PriorityModel)other.keyValue).getPriorityId() - ((PriorityModel)keyValue).getPriorityId();
    }
    //second - look on itil sort
    if (keyValue instanceof ItilModel && other.keyValue instanceof ItilModel) {
      return ((ItilModel)keyValue).compareTo((ItilModel)other.keyValue);
    }
    //third - look on type (category content)
    if (keyValue instanceof CategoryModel && other.keyValue instanceof CategoryModel) {
      return innerStringCompare(((CategoryModel)keyValue).getFullPath(), ((CategoryModel)other.keyValue).getFullPath());
    } else if (keyValue instanceof CustomerModel && other.keyValue instanceof CustomerModel) {
      return innerStringCompare(((CustomerModel)keyValue).getName(),((CustomerModel)other.keyValue).getName());
    } else if (keyValue instanceof ClassificationModel && other.keyValue instanceof ClassificationModel) {
      return innerStringCompare(((ClassificationModel)keyValue).getName(),((ClassificationModel)other.keyValue).getName());
    } else if (keyValue instanceof UsergroupModel && other.keyValue instanceof UsergroupModel) {
      return innerStringCompare(((UsergroupModel)keyValue).getName(),((UsergroupModel)other.keyValue).getName());
    } else if (keyValue instanceof String && other.keyValue instanceof String) {
      return innerStringCompare(keyValue.toString(),other.keyValue.toString());
    } else {
      // Keys of different types are ordered by their type. Keys of unknown types compare as equal,
      // and Collections.sort is stable, so such nodes keep their current relative order.
      return typeRank(keyValue) - typeRank(other.keyValue);
    }
  }

  /**
   * Returns the sort rank of the type of the given key, in the order of the checks in compareTo.
   */
  private static int typeRank(Object key){
    if (key instanceof PriorityModel) {
      return 0;
    } else if (key instanceof ItilModel) {
      return 1;
    } else if (key instanceof CategoryModel) {
      return 2;
    } else if (key instanceof CustomerModel) {
      return 3;
    } else if (key instanceof ClassificationModel) {
      return 4;
    } else if (key instanceof UsergroupModel) {
      return 5;
    } else if (key instanceof String) {
      return 6;
    }
    return 7;
  }
 
  /**
   * Null is compared as "", so it sorts together with empty names.
   */
  private static int innerStringCompare(String value, String otherValue){
    if(value == null){
      value = "";
    }
    if(otherValue == null){
      otherValue = "";
    }
    return textCollator.compare(value,otherValue);
  }
}
