/*
 * Holds the starting state of a structure view: a node id, a depth, flat-list and list-grouping
 * flags, a sorting field with an ascending flag, and an item count. The fields have no setters,
 * and nothing in the class assigns them.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

@JsonData
public class InitStructureState {

  private String nodeId;

  private int depth;

  private boolean flatList;

  private boolean listGroupings;

  private String listSortingField;

  private boolean listSortingAscending;

  private int itemCount;

  private InitStructureState() {
  }

  public String getNodeId() {
    return nodeId;
  }

  public int getDepth() {
    return depth;
  }

  public boolean isFlatList() {
    return flatList;
  }

  public boolean isListGroupings() {
    return listGroupings;
  }

  public String getListSortingField() {
    return listSortingField;
  }

  public boolean isListSortingAscending() {
    return listSortingAscending;
  }

  public int getItemCount() {
    return itemCount;
  }


}
