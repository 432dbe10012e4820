/*
 * Answers a client's request for ticket page settings by sending the result of getPageSettings,
 * which other code can also call directly. getPageSettings starts from an empty PageSettings and
 * merges the stored default JSON first, then the user's own stored JSON. It then rebuilds both
 * hidden-field lists from the merged result through FieldDisplayHelper.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.PageSettings;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketFieldVisibility;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageSettingsResponse;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettingManager;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Get the settings for the ticketpage.
 */
public class TicketPageSettings extends TicketListWebSocketEvent<Void>
{
  @Override
  public String getEventName()
  {
    return "ticketlist.ticketpagesettings";
  }

  @Override
  protected void handleEvent(String clientID, Void payload)
  {
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    // A null account is accepted here, and getPageSettings then uses the default value only.
    PageSettings pageSetting = getPageSettings(userAccount);

    WebSocketEventHandler.getInstance().sendEvent(clientID,
                                                  () -> new WebSocketEventData(getEventName(), new TicketPageSettingsResponse(pageSetting)));
  }

  /**
   * @param userAccount may be null!
   * @return settings
   */
  @Nonnull
  public static PageSettings getPageSettings(UserAccount userAccount)
  {
    String pageSettingValueUser = userAccount == null ? null : userAccount.getValue(TicketListServerPlugin.USERFIELD_TICKETLIST_PAGESETTING);
    String pageSettingValueDefault = UserFieldsWithClientSettingManager.getInstance().getDefaultValueForUserField(TicketListServerPlugin.USERFIELD_TICKETLIST_PAGESETTING);
    // the settings are stored as a string. Default can be null too.
    PageSettings pageSetting = new PageSettings();
    // The default is merged before the user value, so values the user stored can override it. A
    // null or empty string is skipped rather than parsed.
    if (!StringFunctions.isEmpty(pageSettingValueDefault))
    {
      pageSetting.merge(new Json().fromJson(pageSettingValueDefault, PageSettings.class));
    }
    // If both strings are empty, the result is a fresh PageSettings with nothing merged in.
    if (!StringFunctions.isEmpty(pageSettingValueUser))
    {
      pageSetting.merge(new Json().fromJson(pageSettingValueUser, PageSettings.class));
    }

    // sort and merge settings (may have added hidden elements)
    ArrayList<TicketFieldVisibility> newHiddenTicketFields = FieldDisplayHelper.getHiddenTicketTicketFields(pageSetting);
    // The helpers read the merged settings, so this step must come after both merges. The
    // owner-field list is computed from settings that already hold the new ticket-field list.
    pageSetting.setHiddenTicketFields(newHiddenTicketFields);
    ArrayList<TicketFieldVisibility> newHiddenTicketOwnerFields = FieldDisplayHelper.getHiddenTicketOwnerFields(pageSetting);
    pageSetting.setHiddenTicketOwnerFields(newHiddenTicketOwnerFields);
    return pageSetting;
  }
}
