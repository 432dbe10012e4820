/*
 * Sends the current user's ticket preview settings to the requesting client. An empty
 * PreviewSettings gets the stored default merged in first and then the user's stored value. The
 * hidden-field list is then matched against all available ticket list columns. Entries for known
 * columns keep their stored order, and every column without an entry is appended in sorted order
 * with false.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.PreviewSettings;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketFieldVisibility;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPreviewSettingsResponse;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettingManager;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Return the user settings for the ticket preview.
 */
public class TicketPreviewSettings extends TicketListWebSocketEvent<Void>
{
  @Override
  public String getEventName()
  {
    return "ticketlist.ticketpreviewsettings";
  }

  @Override
  protected void handleEvent(String clientID, Void payload)
  {
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    // Without an account, only the default value is merged.
    String previewSettingValue = userAccount == null ? null : userAccount.getValue(TicketListServerPlugin.USERFIELD_TICKETLIST_PREVIEWSETTING);
    String previewSettingValueDefault = UserFieldsWithClientSettingManager.getInstance().getDefaultValueForUserField(TicketListServerPlugin.USERFIELD_TICKETLIST_PREVIEWSETTING);
    // the settings are stored as a string. Default can be null too.
    PreviewSettings previewSetting = new PreviewSettings();
    if (!StringFunctions.isEmpty(previewSettingValueDefault))
    {
      previewSetting.merge(new Json().fromJson(previewSettingValueDefault, PreviewSettings.class));
    }
    if (!StringFunctions.isEmpty(previewSettingValue))
    {
      previewSetting.merge(new Json().fromJson(previewSettingValue, PreviewSettings.class));
    }

    // Columns sort by grouping key, then by display name ignoring case. For example, two columns
    // in one group named "b" and "A" sort as "A", "b".
    Comparator<TicketListColumnDescription> compareByGroupAndDisplayName = Comparator.comparing(TicketListColumnDescription::getGroupingKey)
                                                                                     .thenComparing(TicketListColumnDescription::getDisplayName, String.CASE_INSENSITIVE_ORDER);
    List<TicketListColumnDescription> allAvailableColumns = TicketListLayoutManager.getInstance()
                                                                                   .getAllAvailableColumns(false);
    // remove all existing visibility settings that are not valid and sort the existing list by field grouping
    ArrayList<TicketFieldVisibility> hiddenTicketFields = previewSetting.getHiddenTicketFields();
    ArrayList<TicketFieldVisibility> newHiddenTicketFields = new ArrayList<>();
    // This key list also tracks which columns still lack a visibility entry: each entry accepted
    // below removes its key from the list.
    List<String> columnKeysTicket = allAvailableColumns.stream()
                                                       .sorted(compareByGroupAndDisplayName)
                                                       .map(TicketListColumnDescription::getKey)
                                                       .collect(Collectors.toList());
    for (TicketFieldVisibility hiddenField : hiddenTicketFields)
    {
      // List.remove(Object) returns true only if the key was still present. This drops null
      // entries and entries for unknown columns, and it drops a second entry for the same key
      // because that key is already gone. Example: keys [a, b, c] with stored entries b, x, b keep
      // one b and leave [a, c].
      if (hiddenField != null && columnKeysTicket.remove(hiddenField.getTicketFieldKey()))
      {
        newHiddenTicketFields.add(hiddenField);
      }
    }
    // columns not used
    for (String columnKey : columnKeysTicket)
    {
      // The remaining keys are still in group and name order, so the new entries are appended in
      // that order, each created with false.
      newHiddenTicketFields.add(new TicketFieldVisibility(columnKey, false));
    }
    // The merged settings object is changed in place before it is wrapped in the response.
    previewSetting.setHiddenTicketFields(newHiddenTicketFields);

    WebSocketEventHandler.getInstance()
                         .sendEvent(clientID,
                                    () -> new WebSocketEventData(getEventName(),
                                                                 new TicketPreviewSettingsResponse(previewSetting)));
  }
}
