/*
 * Holds an initial tree state made of a search phrase, a grouping key, visibility and filter
 * strings, and a map from string keys to Integer values for open nodes. All of it is read only
 * through getters.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.Map;

@JsonData
public class InitTreeState {

  private String searchPhrase;

  private String groupingKey;

  private Map<String, Integer> openNodes;

  private String treeVisibility;

  private String treeFilter;

  private InitTreeState() {
  }

  public String getGroupingKey() {
    return groupingKey;
  }

  public Map<String, Integer> getOpenNodes() {
    return openNodes;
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
