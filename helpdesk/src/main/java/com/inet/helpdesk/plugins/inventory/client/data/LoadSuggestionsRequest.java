/*
 * Carries a search term and a client id for loading suggestions, read only through getters.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

@JsonData
public class LoadSuggestionsRequest {

  private String searchTerm;

  private String clientId;

  public String getSearchTerm() {
    return searchTerm;
  }

  public String getClientId() {
    return clientId;
  }

}
