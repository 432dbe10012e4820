/*
 * Pairs a user list entry with a final-selection flag; both are fixed at construction and only
 * read afterwards.
 */
package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.shared.search.rpc.UserListEntry2;

public class UserChangedEvent {

  private UserListEntry2 newUser;

  private boolean finalSelection;


  /**
   * newUser is stored as passed, null included.
   */
  public UserChangedEvent( UserListEntry2 newUser, boolean finalSelection ) {
    this.newUser = newUser;
    this.finalSelection = finalSelection;
  }

  public boolean isFinalSelection() {
    return finalSelection;
  }

  public UserListEntry2 getNewUser() {
    return newUser;
  }
}
