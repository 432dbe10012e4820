package com.inet.helpdesk.util;

import com.inet.helpdesk.dialogs.orderdata.model.UserModel;

/**
 * Classes using this interface will be notified if one of the users in the user label cache changed their data e.g the displayed name.
 */
public interface UserDataChangeListener {

  /**
   * Called if data in the cached changed.
   * 
   * @param user the changed user
   */
  void userDataChanged(UserModel user);

}
