/*
 * Saves the client's ticket list preview settings by serializing them to JSON and storing them in
 * the current user's preview-setting field. The stored value is overwritten each time.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.PreviewSettings;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The user changed the settings of the ticket list preview
 */
public class PreviewSettingsChanged extends TicketListWebSocketEvent<PreviewSettings>
{

  @Override
  public String getEventName()
  {
    return "ticketlist.previewsettingschanged";
  }

  @Override
  protected void handleEvent(String clientID, PreviewSettings settings)
  {
    String previewSettingValue = new Json().toJson(settings);
    MutableUserData userData = new MutableUserData();
    userData.put(TicketListServerPlugin.USERFIELD_TICKETLIST_PREVIEWSETTING, previewSettingValue);
    // The update carries just this one field, for the account of the current request.
    UserManager.getInstance().updateUserData(UserManager.getInstance().getCurrentUserAccountID(), userData);
  }

}
