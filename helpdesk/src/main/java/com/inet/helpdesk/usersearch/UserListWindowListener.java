package com.inet.helpdesk.usersearch;

/**
 * Listener for the state of the window
 */
public interface UserListWindowListener {

  /**
   * Called when a user window is shown
   */
  public void notifyWindowIsShown();

  /**
   * Called when a user window is hidden
   */
  public void notifyWindowIsHidden();

}
