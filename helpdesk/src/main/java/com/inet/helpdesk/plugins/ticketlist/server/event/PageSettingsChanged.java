/*
 * Stores the client's page and limit size settings as JSON in the current user's page-setting
 * field. Each event replaces the whole stored value.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.PageSettings;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The user changed the page/limit size settings
 */
public class PageSettingsChanged extends TicketListWebSocketEvent<PageSettings>
{

  @Override
  public String getEventName()
  {
    return "ticketlist.ticketpagesettingschanged";
  }

  @Override
  protected void handleEvent(String clientID, PageSettings settings)
  {
    String pageSettingValue = new Json().toJson(settings);
    MutableUserData userData = new MutableUserData();
    userData.put(TicketListServerPlugin.USERFIELD_TICKETLIST_PAGESETTING, pageSettingValue);
    // Only the page-setting field is put into the update, for the account of the current request.
    UserManager.getInstance().updateUserData(UserManager.getInstance().getCurrentUserAccountID(), userData);
  }

}
