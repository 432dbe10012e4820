/*
 * Stores the id of the ticket list view the user opened, as sent by the client, in the current
 * user's last-view field. Nothing is stored when no user account is current.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The user opened a different ticket list view<br>
 * save the id in the user profile
 */
public class TicketListSaveLastView extends TicketListWebSocketEvent<String>
{

  @Override
  public String getEventName()
  {
    return "ticketlist.ticketlistsavelastview";
  }

  @Override
  protected void handleEvent(String clientID, String payload)
  {
    UserManager userManager = UserManager.getInstance();
    GUID currentUserAccountID = userManager.getCurrentUserAccountID();
    // Without a current account there is no profile to write to, so the event is ignored.
    if (currentUserAccountID == null)
    {
      return;
    }
    MutableUserData userData = new MutableUserData();
    // The payload string is stored unchanged.
    userData.put(TicketListServerPlugin.USERFIELD_TICKETLIST_LASTVIEW, payload);
    userManager.updateUserData(currentUserAccountID, userData);
  }

}
