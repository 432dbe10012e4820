/*
 * Single-method callback that receives each UserChangedEvent delivered to it.
 */
package com.inet.helpdesk.usersearch;

public interface UserChangedListener {

  void userChanged( UserChangedEvent event );
}
