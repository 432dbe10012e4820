/*
 * Reports opened and closed tree nodes as two sets of string ids. Because they are sets, a
 * duplicate id within either one collapses into a single entry.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.Set;

@JsonData
public class TreeNodesChangedRequest {

  private Set<String> openNodes;

  private Set<String> closedNodes;

  private TreeNodesChangedRequest() {
  }

  public Set<String> getOpenNodes() {
    return openNodes;
  }

  public Set<String> getClosedNodes() {
    return closedNodes;
  }

}
