/*
 * Pairs a list of AssetUser entries with a response number, set by the public constructor and
 * exposed by no getters.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class GetUsersResponse {

  private List<AssetUser> users;

  private int responseNumber;

  private GetUsersResponse() {
  }

  public GetUsersResponse(int responseNumber, List<AssetUser> users) {
    this.responseNumber = responseNumber;
    this.users = users;
  }
}
