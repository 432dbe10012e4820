/*
 * Holds an updated tree state with a search phrase, a grouping key, and visibility and filter
 * strings. It matches InitTreeState without the open-nodes map.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

@JsonData
public class UpdateTreeState {

  private String searchPhrase;

  private String groupingKey;

  private String treeVisibility;

  private String treeFilter;

  private UpdateTreeState() {
  }

  public String getGroupingKey() {
    return groupingKey;
  }

  public String getSearchPhrase() {
    return searchPhrase;
  }

  public String getTreeVisibility() {
    return treeVisibility;
  }

  public String getTreeFilter() {
    return treeFilter;
  }

}
