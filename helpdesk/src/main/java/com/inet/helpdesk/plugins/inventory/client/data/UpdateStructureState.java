/*
 * Holds an updated structure view state: depth, flat-list and list-grouping flags, and a sorting
 * field with an ascending flag. It has the same fields as InitStructureState without nodeId and
 * itemCount.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

@JsonData
public class UpdateStructureState {

  private int depth;

  private boolean flatList;

  private boolean listGroupings;

  private String listSortingField;

  private boolean listSortingAscending;

  private UpdateStructureState() {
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


}
