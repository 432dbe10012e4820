/*
 * Stores the client's new-ticket dialog settings as JSON in the current user's profile field.
 * NewTicketSettings later reads that field back and merges it after the system default. The stored
 * value is replaced as a whole rather than merged with the previous one.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.NewTicketDialogSettings;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Replace the current settings of the new ticket dialog with the one from the client
 */
public class NewTicketSettingsChanged extends TicketListWebSocketEvent<NewTicketDialogSettings>
{

  @Override
  public String getEventName()
  {
    return "ticketlist.newticketsettingschanged";
  }

  @Override
  protected void handleEvent(String clientID, NewTicketDialogSettings settings)
  {
    var newTicketSettingValue = new Json().toJson(settings);
    MutableUserData userData = new MutableUserData();
    userData.put(TicketListServerPlugin.USERFIELD_TICKETLIST_NEWTICKETSETTING, newTicketSettingValue);
    // Writes only this one field, for the account of the current request.
    UserManager.getInstance().updateUserData(UserManager.getInstance().getCurrentUserAccountID(), userData);
  }
}
