/*
 * Carries an id and a syncWithTree flag, both read only through getters and assigned nowhere in
 * the class.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

@JsonData
public class InitDetailsState {

  private String id;

  private boolean syncWithTree;

  private InitDetailsState() {
  }

  public String getId() {
    return id;
  }

  public boolean isSyncWithTree() {
    return syncWithTree;
  }

}
