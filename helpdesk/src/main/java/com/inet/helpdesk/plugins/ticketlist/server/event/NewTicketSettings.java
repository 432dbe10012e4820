/*
 * Builds the new-ticket dialog settings for the current user and sends them back to the requesting
 * client. It starts from role-based defaults, merges in the system default JSON and then the
 * user's own stored JSON, and works out which ticket fields are required for the user's role. It
 * then rebuilds the hidden-field list so that it covers exactly the TICKET-group columns except
 * subject and attachments. Stored entries come first; columns with no entry are appended. The
 * response also carries whether the knowledge base plugin is loaded and accessible.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.NewTicketDialogSettings;
import com.inet.helpdesk.plugins.ticketlist.server.data.NewTicketSettingsResponse;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketFieldVisibility;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettingManager;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Send a message to a client with its initial settings
 */
public class NewTicketSettings extends TicketListWebSocketEvent<Void>
{

  @Override
  public String getEventName()
  {
    return "ticketlist.newticketsettings";
  }

  @Override
  protected void handleEvent(String clientID, Void payload)
  {
    // Stays null when no user is logged in; then only the defaults apply, and the supporter and
    // dispatcher flags below are both false.
    String newTicketSettingValue = null;
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    if (currentUserAccount != null)
    {
      newTicketSettingValue = currentUserAccount.getValue(TicketListServerPlugin.USERFIELD_TICKETLIST_NEWTICKETSETTING);
    }
    String newTicketSettingValueDefault = UserFieldsWithClientSettingManager.getInstance()
                                                                            .getDefaultValueForUserField(TicketListServerPlugin.USERFIELD_TICKETLIST_NEWTICKETSETTING);
    boolean isSupporter = currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);
    boolean isDispatcher = currentUserAccount != null && HDUsersAndGroups.isDispatcher(currentUserAccount);
    var newTicketSetting = new NewTicketDialogSettings(isSupporter);
    // Settings are merged in a fixed order: role defaults from the constructor, then the system
    // default, then the user's stored value. Empty strings are skipped rather than parsed.
    if (!StringFunctions.isEmpty(newTicketSettingValueDefault))
    {
      newTicketSetting.merge(new Json().fromJson(newTicketSettingValueDefault, NewTicketDialogSettings.class));
    }
    if (!StringFunctions.isEmpty(newTicketSettingValue))
    {
      newTicketSetting.merge(new Json().fromJson(newTicketSettingValue, NewTicketDialogSettings.class));
    }

    MandatoryFieldsManager mandatoryFieldsManager = ServerPluginManager.getInstance()
                                                                       .getSingleInstance(MandatoryFieldsManager.class);
    List<MandatoryFieldVO> mandatoryFieldSettings = mandatoryFieldsManager.getMandatoryFieldSettings();
    Set<String> requiredFields = new HashSet<>();
    // The rule is chosen by role. Non-supporters use the user mandatory setting. Dispatchers use
    // the dispatcher flag. Other supporters use the supporter flag. isDispatcher is only consulted
    // for supporters, so a dispatcher who is not a supporter falls into the first branch.
    mandatoryFieldSettings.forEach(mf -> {
      if (!isSupporter)
      {
        if (mf.getUserMandatorySetting() == MandatoryFieldVO.MandatoryType.REQUIRED)
        {
          requiredFields.add(mf.getTicketField().getKey());
        }
      }
      else if (isDispatcher)
      {
        if (mf.isRequiredForDispatcher())
        {
          requiredFields.add(mf.getTicketField().getKey());
        }
      }
      else if (isSupporter && mf.isRequiredForSupporter())
      {
        requiredFields.add(mf.getTicketField().getKey());
      }
    });

    // Only TICKET-group columns pass the filter below, so the grouping key is equal for all of
    // them and the order is effectively case-insensitive by display name, e.g. "category" before
    // "Priority".
    Comparator<TicketListColumnDescription> compareByGroupAndDisplayName = Comparator.comparing(TicketListColumnDescription::getGroupingKey)
                                                                                     .thenComparing(TicketListColumnDescription::getDisplayName,
                                                                                                    String.CASE_INSENSITIVE_ORDER);
    List<TicketListColumnDescription> allAvailableColumns = TicketListLayoutManager.getInstance()
                                                                                   .getAllAvailableColumns(true);

    ArrayList<TicketFieldVisibility> hiddenTicketFields = newTicketSetting.getHiddenTicketFields();
    ArrayList<TicketFieldVisibility> newHiddenTicketFields = new ArrayList<>();


    // Works as a to-do list: each key is removed once a stored entry claims it, and the keys left
    // over are appended afterwards.
    List<String> columnKeysTicket = allAvailableColumns.stream()
                                                       .filter(c -> c.getGroupingKey()
                                                                     .equals(TicketFieldDefinition.FIELD_GROUPING.TICKET.name()))
                                                       .sorted(compareByGroupAndDisplayName)
                                                       .map(TicketListColumnDescription::getKey)
                                                       .collect(Collectors.toList());
    // Subject and attachments never appear in the rebuilt list, even if a stored entry names them.
    columnKeysTicket.remove(Tickets.FIELD_SUBJECT.getKey());
    columnKeysTicket.remove(Tickets.ATTRIBUTE_ATTACHMENTS.getKey());

    // Keeps stored entries in their saved order and skips null entries. The mandatory flag is
    // recomputed each time, and a mandatory field is forced visible. An entry survives only if
    // remove() succeeds, so unknown keys and a second entry for the same key are dropped.
    for (TicketFieldVisibility hiddenField : hiddenTicketFields)
    {
      if (hiddenField != null)
      {
        hiddenField.setMandatory(requiredFields.contains(hiddenField.getTicketFieldKey()));
        if (hiddenField.isMandatory())
        {
          hiddenField.setHidden(false);
        }
        if (columnKeysTicket.remove(hiddenField.getTicketFieldKey()))
        {
          newHiddenTicketFields.add(hiddenField);
        }
      }
    }

    // Columns with no stored entry are appended in display-name order, with the mandatory flag
    // taken from requiredFields.
    for (String columnKey : columnKeysTicket)
    {
      newHiddenTicketFields.add(new TicketFieldVisibility(columnKey, false, requiredFields.contains(columnKey)));
    }
    newTicketSetting.setHiddenTicketFields(newHiddenTicketFields);

    // Both conditions must hold: the plugin must be loaded and the current user must pass the
    // knowledgeBase permission check.
    boolean hasKnowledgeBaseAccess = ServerPluginManager.getInstance().isPluginLoaded("knowledgebase") && SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("knowledgeBase"));
    WebSocketEventHandler.getInstance()
                         .sendEvent(clientID,
                                    () -> new WebSocketEventData(getEventName(),
                                                                 new NewTicketSettingsResponse(newTicketSetting, hasKnowledgeBaseAccess)));
  }

}
