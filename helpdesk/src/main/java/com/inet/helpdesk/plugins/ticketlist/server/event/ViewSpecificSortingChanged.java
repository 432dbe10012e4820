/*
 * Saves the per-view sorting map a client sends as JSON in a user field of the current account;
 * nothing is sent back.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.Sorting;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;

/**
 * Stores changes to the sorting of the user.
 */
public class ViewSpecificSortingChanged extends TicketListWebSocketEvent<HashMap<String, Sorting>>
{
  @Override
  public String getEventName()
  {
    return "ticketlist.viewspecificsortingchanged";
  }

  @Override
  protected void handleEvent(String clientID, HashMap<String, Sorting> viewSpecificSorting)
  {
    // Only this one field is put into the update data for the account.
    MutableUserData userData = new MutableUserData();
    // The whole map is stored as one JSON string, keyed by view and holding a Sorting for each
    // view.
    userData.put(TicketListServerPlugin.USERFIELD_TICKETLIST_VIEWSPECIFIC_SORTING, new Json().toJson(viewSpecificSorting));
    UserManager.getInstance().updateUserData(UserManager.getInstance().getCurrentUserAccountID(), userData);
  }
}
