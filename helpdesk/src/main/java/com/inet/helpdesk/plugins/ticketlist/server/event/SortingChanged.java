/*
 * Saves the client's sort order as JSON in the current user's sorting field. The previous value is
 * overwritten by each event.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.Sorting;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Save a new sorting from the client
 */
public class SortingChanged extends TicketListWebSocketEvent<Sorting>
{

  @Override
  public String getEventName()
  {
    return "ticketlist.sortingchanged";
  }

  @Override
  protected void handleEvent(String clientID, Sorting sorting)
  {
    MutableUserData userData = new MutableUserData();
    userData.put(TicketListServerPlugin.USERFIELD_TICKETLIST_SORTING, new Json().toJson(sorting));
    UserManager.getInstance().updateUserData(UserManager.getInstance().getCurrentUserAccountID(), userData);
  }

}
