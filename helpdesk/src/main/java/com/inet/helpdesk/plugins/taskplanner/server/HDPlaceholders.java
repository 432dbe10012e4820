/*
 * Defines the placeholder keys that task planner texts can use for tickets, for four user roles
 * (owner, creator, last editor, dispatcher) and for actions. It also provides static helpers built
 * on these keys. getHDPlaceholderKeys assembles the list of keys offered to users from fixed
 * constants, from user fields visible to the current account, from PlaceholderProvider extensions
 * and from registered ticket field definitions. fillActionPlaceholderValuesFor turns one action
 * and its ticket entry into a key-to-value map, calling getDefaultFont when plain text must be
 * converted to HTML. PlaceholderProvider extensions feed both the key list and the value map, so
 * keys and values they add stay in step. setPlaceholderDynamicallyForTextFieldInAction picks the
 * bracket style for the ticket-id placeholder from the task's triggers, series and jobs.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.taskplanner.server.placeholder.PlaceholderProvider;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * All available inquiry and action placeholders
 */
public interface HDPlaceholders
{
  /**
   * Global default font settings, read on every getDefaultFont call, so a configuration change
   * takes effect on the next conversion without a restart.
   */
  ConfigValue<String> DEFAULT_TICKET_FONT_NAME_VALUE = new ConfigValue<String>(HDConfigKeys.DEFAULT_TICKET_FONT_NAME);
  ConfigValue<Integer> DEFAULT_TICKET_FONT_SIZE_VALUE = new ConfigValue<Integer>(HDConfigKeys.DEFAULT_TICKET_FONT_SIZE);

  /**
   * Registered user fields; getHDPlaceholderKeys reads them on each call to derive the
   * ".custom.<key>" placeholders for custom String fields.
   */
  DynamicExtension<UserField> userFields = new DynamicExtension<>(UserField.class);

  /**
   * Unlike the dotted keys, this one contains a space;
   * setPlaceholderDynamicallyForTextFieldInAction wraps it as "{Ticket ID}" or "[Ticket ID]".
   */
  String PROPERTY_PLACEHOLDER_TICKET_IDS = "Ticket ID";
  /**
   * Each role group uses the pattern "<role>.<field>" with the same set of field suffixes, so
   * getHDPlaceholderKeys can add one suffix for all four roles at once.
   */
  String PROPERTY_PLACEHOLDER_OWNER_EMAIL = "owner.email";
  String PROPERTY_PLACEHOLDER_OWNER_GUID = "owner.id";
  String PROPERTY_PLACEHOLDER_OWNER_DISPLAY_NAME = "owner.name";
  String PROPERTY_PLACEHOLDER_OWNER_CUSTOM_1 = "owner.custom1";
  String PROPERTY_PLACEHOLDER_OWNER_CUSTOM_2 = "owner.custom2";
  String PROPERTY_PLACEHOLDER_OWNER_CUSTOM_3 = "owner.custom3";
  String PROPERTY_PLACEHOLDER_OWNER_CUSTOM_4 = "owner.custom4";
  String PROPERTY_PLACEHOLDER_OWNER_CUSTOM_5 = "owner.custom5";
  String PROPERTY_PLACEHOLDER_OWNER_CUSTOM_6 = "owner.custom6";
  String PROPERTY_PLACEHOLDER_OWNER_LINK = "owner.link";
  String PROPERTY_PLACEHOLDER_OWNER_LOCATION = "owner.location";
  String PROPERTY_PLACEHOLDER_OWNER_USER_CLASS = "owner.userclass";
  String PROPERTY_PLACEHOLDER_OWNER_TELEPHONE = "owner.telephone";
  String PROPERTY_PLACEHOLDER_OWNER_ROOM = "owner.room";
  String PROPERTY_PLACEHOLDER_OWNER_DEPARTMENT = "owner.department";
  String PROPERTY_PLACEHOLDER_OWNER_LANGUAGE = "owner.language";
  String PROPERTY_PLACEHOLDER_OWNER_COMPUTER_NAME = "owner.computername";
  String PROPERTY_PLACEHOLDER_OWNER_CLIENT_DETAILS = "owner.clientdetails";
  /**
   * The suffix here is spelled "costcenter", while getHDPlaceholderKeys decides whether to offer
   * it by checking the user field key "costcentre".
   */
  String PROPERTY_PLACEHOLDER_OWNER_COST_CENTRE = "owner.costcenter";
  String PROPERTY_PLACEHOLDER_OWNER_NOTE = "owner.note";

  /**
   * Same suffixes as the owner group, under the "creator." prefix.
   */
  String PROPERTY_PLACEHOLDER_CREATOR_EMAIL = "creator.email";
  String PROPERTY_PLACEHOLDER_CREATOR_GUID = "creator.id";
  String PROPERTY_PLACEHOLDER_CREATOR_DISPLAY_NAME = "creator.name";
  String PROPERTY_PLACEHOLDER_CREATOR_CUSTOM_1 = "creator.custom1";
  String PROPERTY_PLACEHOLDER_CREATOR_CUSTOM_2 = "creator.custom2";
  String PROPERTY_PLACEHOLDER_CREATOR_CUSTOM_3 = "creator.custom3";
  String PROPERTY_PLACEHOLDER_CREATOR_CUSTOM_4 = "creator.custom4";
  String PROPERTY_PLACEHOLDER_CREATOR_CUSTOM_5 = "creator.custom5";
  String PROPERTY_PLACEHOLDER_CREATOR_CUSTOM_6 = "creator.custom6";
  String PROPERTY_PLACEHOLDER_CREATOR_LINK = "creator.link";
  String PROPERTY_PLACEHOLDER_CREATOR_LOCATION = "creator.location";
  String PROPERTY_PLACEHOLDER_CREATOR_USER_CLASS = "creator.userclass";
  String PROPERTY_PLACEHOLDER_CREATOR_TELEPHONE = "creator.telephone";
  String PROPERTY_PLACEHOLDER_CREATOR_ROOM = "creator.room";
  String PROPERTY_PLACEHOLDER_CREATOR_DEPARTMENT = "creator.department";
  String PROPERTY_PLACEHOLDER_CREATOR_LANGUAGE = "creator.language";
  String PROPERTY_PLACEHOLDER_CREATOR_COMPUTER_NAME = "creator.computername";
  String PROPERTY_PLACEHOLDER_CREATOR_CLIENT_DETAILS = "creator.clientdetails";
  String PROPERTY_PLACEHOLDER_CREATOR_COST_CENTRE = "creator.costcenter";
  String PROPERTY_PLACEHOLDER_CREATOR_NOTE = "creator.note";

  /**
   * Same suffixes as the owner group, under the "lasteditor." prefix.
   */
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_EMAIL = "lasteditor.email";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_GUID = "lasteditor.id";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_DISPLAY_NAME = "lasteditor.name";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_CUSTOM_1 = "lasteditor.custom1";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_CUSTOM_2 = "lasteditor.custom2";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_CUSTOM_3 = "lasteditor.custom3";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_CUSTOM_4 = "lasteditor.custom4";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_CUSTOM_5 = "lasteditor.custom5";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_CUSTOM_6 = "lasteditor.custom6";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_LINK = "lasteditor.link";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_LOCATION = "lasteditor.location";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_USER_CLASS = "lasteditor.userclass";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_TELEPHONE = "lasteditor.telephone";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_ROOM = "lasteditor.room";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_DEPARTMENT = "lasteditor.department";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_LANGUAGE = "lasteditor.language";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_COMPUTER_NAME = "lasteditor.computername";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_CLIENT_DETAILS = "lasteditor.clientdetails";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_COST_CENTRE = "lasteditor.costcenter";
  String PROPERTY_PLACEHOLDER_LAST_EDITOR_NOTE = "lasteditor.note";

  /**
   * Same suffixes as the owner group, under the "dispatcher." prefix; only the declaration order
   * differs.
   */
  String PROPERTY_PLACEHOLDER_DISPATCHER_DISPLAY_NAME = "dispatcher.name";
  String PROPERTY_PLACEHOLDER_DISPATCHER_EMAIL = "dispatcher.email";
  String PROPERTY_PLACEHOLDER_DISPATCHER_GUID = "dispatcher.id";
  String PROPERTY_PLACEHOLDER_DISPATCHER_CUSTOM_1 = "dispatcher.custom1";
  String PROPERTY_PLACEHOLDER_DISPATCHER_CUSTOM_2 = "dispatcher.custom2";
  String PROPERTY_PLACEHOLDER_DISPATCHER_CUSTOM_3 = "dispatcher.custom3";
  String PROPERTY_PLACEHOLDER_DISPATCHER_CUSTOM_4 = "dispatcher.custom4";
  String PROPERTY_PLACEHOLDER_DISPATCHER_CUSTOM_5 = "dispatcher.custom5";
  String PROPERTY_PLACEHOLDER_DISPATCHER_CUSTOM_6 = "dispatcher.custom6";
  String PROPERTY_PLACEHOLDER_DISPATCHER_LINK = "dispatcher.link";
  String PROPERTY_PLACEHOLDER_DISPATCHER_LOCATION = "dispatcher.location";
  String PROPERTY_PLACEHOLDER_DISPATCHER_USER_CLASS = "dispatcher.userclass";
  String PROPERTY_PLACEHOLDER_DISPATCHER_TELEPHONE = "dispatcher.telephone";
  String PROPERTY_PLACEHOLDER_DISPATCHER_ROOM = "dispatcher.room";
  String PROPERTY_PLACEHOLDER_DISPATCHER_DEPARTMENT = "dispatcher.department";
  String PROPERTY_PLACEHOLDER_DISPATCHER_LANGUAGE = "dispatcher.language";
  String PROPERTY_PLACEHOLDER_DISPATCHER_COMPUTER_NAME = "dispatcher.computername";
  String PROPERTY_PLACEHOLDER_DISPATCHER_CLIENT_DETAILS = "dispatcher.clientdetails";
  String PROPERTY_PLACEHOLDER_DISPATCHER_COST_CENTRE = "dispatcher.costcenter";
  String PROPERTY_PLACEHOLDER_DISPATCHER_NOTE = "dispatcher.note";

  /**
   * Ticket-level keys that getHDPlaceholderKeys adds directly, apart from category, priority,
   * subject and classification, which are not in its explicit list.
   */
  String PROPERTY_PLACEHOLDER_TICKET_CATEGORY = "ticket.category";
  String PROPERTY_PLACEHOLDER_TICKET_CATEGORY_ID = "ticket.category.id";
  String PROPERTY_PLACEHOLDER_TICKET_GUID = "ticket.guid";
  String PROPERTY_PLACEHOLDER_TICKET_PRIORITY = "ticket.priority";
  String PROPERTY_PLACEHOLDER_TICKET_RESOURCE_EMAIL = "ticket.resource.email";
  String PROPERTY_PLACEHOLDER_TICKET_SUBJECT = "ticket.subject";
  /**
   * Plain-text counterpart of the HTML inquiry text key that follows.
   */
  String PROPERTY_PLACEHOLDER_TICKET_INQUIRY_TEXT_PLAIN_TEXT = "ticket.inquirytext";
  /**
   * is actually HTML
   */
  String PROPERTY_PLACEHOLDER_TICKET_INQUIRY_TEXT_HTML = "ticket.inquirytext.html";
  /**
   * Ticket-level key that getHDPlaceholderKeys adds unconditionally.
   */
  String PROPERTY_PLACEHOLDER_TICKET_REA_STEP_HISTORY = "ticket.reastephistory";
  String PROPERTY_PLACEHOLDER_TICKET_CLASSIFICATION = "ticket.classification";
  String PROPERTY_PLACEHOLDER_TICKET_LINK = "ticket.link";
  /**
   * Ticket-level key that getHDPlaceholderKeys adds unconditionally.
   */
  String PROPERTY_PLACEHOLDER_TICKETIDLONG = "ticket.ticketidlong";

  /**
   * Every key in this action group is given a value by fillActionPlaceholderValuesFor, so the
   * action values always cover all of these keys.
   */
  String PROPERTY_PLACEHOLDER_ACTION_NAME = "action.name";
  String PROPERTY_PLACEHOLDER_ACTION_ID = "action.id";
  String PROPERTY_PLACEHOLDER_ACTION_WHEN = "action.when";
  /**
   * Receives the raw millisecond value as a decimal string, independent of locale and time zone,
   * unlike the formatted "action.when".
   */
  String PROPERTY_PLACEHOLDER_ACTION_WHEN_TIMESTAMP = "action.when.timestamp";
  String PROPERTY_PLACEHOLDER_ACTION_USER = "action.user";
  String PROPERTY_PLACEHOLDER_ACTION_USER_GUID = "action.user.id";
  String PROPERTY_PLACEHOLDER_ACTION_DESCRIPTION = "action.stepdescription";
  String PROPERTY_PLACEHOLDER_ACTION_BODY_TEXT_PLAIN = "action.steptext";
  String PROPERTY_PLACEHOLDER_ACTION_BODY_TEXT_HTML = "action.steptext.html";
  String PROPERTY_PLACEHOLDER_ACTION_EMAIL_SENDER = "action.emailsender";

  /**
   * These ticket fields are offered as placeholders in their ".displayname" form instead of their id form,
   * e.g. "ticket.classificationid" becomes "ticket.classification.displayname".
   */
  Set<String> IDS_THAT_ARE_ACTUALLY_DISPLAY_NAMES = new HashSet<>(Arrays.asList("ticket.categoryid",
                                                                                "ticket.classificationid",
                                                                                "ticket.itilid",
                                                                                "ticket.lastchangedbyid",
                                                                                "ticket.ownerid",
                                                                                "ticket.priorityid",
                                                                                "ticket.statusid",
                                                                                "ticket.resourceid",
                                                                                "ticket.lasteditorid"));

  /**
   * Builds a new list of placeholder keys on every call, in a fixed order: ticket basics,
   * user-field groups gated by visibility, always-present user keys, action keys, provider keys,
   * ticket field keys and custom user field keys. Because a List is used, a key produced twice
   * (for example by a provider and a ticket field definition) appears twice. The result depends on
   * the current user account, since field availability is checked against it.
   */
  static List<String> getHDPlaceholderKeys()
  {
    List<String> placeholderKeys = new ArrayList<>();

    // get all relevant user fields (only the ones that are shown)
    List<FieldDefinition> fieldDefinitionsRaw = DynamicExtensionManager.getInstance().get(FieldDefinition.class);
    // A user field counts as visible only if it is a UserFieldDefinition with a non-null key, a
    // non-blank label and availability for the current account. Only set membership is used below,
    // so the order of the stream does not affect the result.
    Set<String> visibleUserFieldKeys = fieldDefinitionsRaw.stream()
                                                                   .sorted(Comparator.comparingInt(FieldDefinition::getPriority))
                                                                   .filter(f -> (f instanceof UserFieldDefinition) && f.getFieldKey() != null && f.getLabel() != null && !f.getLabel().isBlank() && ((UserFieldDefinition)f).isAvailable(UserManager.getInstance().getCurrentUserAccount()))
                                                                   .map(f -> f.getFieldKey()).collect(Collectors.toSet());

    // add simple ones
    placeholderKeys.add(PROPERTY_PLACEHOLDER_TICKET_IDS);
    // The keys added up to the display-name check are offered regardless of which user fields are
    // visible.
    placeholderKeys.add(PROPERTY_PLACEHOLDER_TICKET_GUID);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_TICKET_LINK);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_TICKETIDLONG);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_TICKET_INQUIRY_TEXT_PLAIN_TEXT);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_TICKET_INQUIRY_TEXT_HTML);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_TICKET_REA_STEP_HISTORY);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_TICKET_CATEGORY_ID);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_GUID);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_TICKET_RESOURCE_EMAIL);

    // add name values only if at least one of em is shown
    if(visibleUserFieldKeys.contains("firstname") || visibleUserFieldKeys.contains("lastname") || visibleUserFieldKeys.contains("email"))
    {
      // Display names are offered if any of first name, last name or email is visible, because any
      // one of them can form a name; with none visible, the four name keys are left out.
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_DISPLAY_NAME);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_DISPLAY_NAME);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_DISPLAY_NAME);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_DISPLAY_NAME);
    }

    // add relevant user fields
    if(visibleUserFieldKeys.contains("email"))
    {
      // From here on, each block adds one field for all four roles only when the user field with
      // the matching key is visible; for example, a visible "room" adds owner.room, creator.room,
      // dispatcher.room and lasteditor.room.
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_EMAIL);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_EMAIL);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_EMAIL);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_EMAIL);
    }

    // The six numbered custom fields are gated individually, so "custom3" can be offered while
    // "custom1" is not.
    if(visibleUserFieldKeys.contains("custom1"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_CUSTOM_1);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_CUSTOM_1);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_CUSTOM_1);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_CUSTOM_1);
    }

    if(visibleUserFieldKeys.contains("custom2"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_CUSTOM_2);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_CUSTOM_2);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_CUSTOM_2);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_CUSTOM_2);
    }

    if(visibleUserFieldKeys.contains("custom3"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_CUSTOM_3);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_CUSTOM_3);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_CUSTOM_3);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_CUSTOM_3);
    }

    if(visibleUserFieldKeys.contains("custom4"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_CUSTOM_4);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_CUSTOM_4);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_CUSTOM_4);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_CUSTOM_4);
    }

    if(visibleUserFieldKeys.contains("custom5"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_CUSTOM_5);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_CUSTOM_5);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_CUSTOM_5);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_CUSTOM_5);
    }

    if(visibleUserFieldKeys.contains("custom6"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_CUSTOM_6);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_CUSTOM_6);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_CUSTOM_6);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_CUSTOM_6);
    }

    if(visibleUserFieldKeys.contains("location"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_LOCATION);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_LOCATION);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_LOCATION);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_LOCATION);
    }

    if(visibleUserFieldKeys.contains("telephone"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_TELEPHONE);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_TELEPHONE);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_TELEPHONE);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_TELEPHONE);
    }

    if(visibleUserFieldKeys.contains("room"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_ROOM);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_ROOM);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_ROOM);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_ROOM);
    }

    if(visibleUserFieldKeys.contains("department"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_DEPARTMENT);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_DEPARTMENT);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_DEPARTMENT);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_DEPARTMENT);
    }

    if(visibleUserFieldKeys.contains("language"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_LANGUAGE);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_LANGUAGE);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_LANGUAGE);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_LANGUAGE);
    }

    if(visibleUserFieldKeys.contains("computername"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_COMPUTER_NAME);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_COMPUTER_NAME);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_COMPUTER_NAME);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_COMPUTER_NAME);
    }

    if(visibleUserFieldKeys.contains("clientdetails"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_CLIENT_DETAILS);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_CLIENT_DETAILS);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_CLIENT_DETAILS);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_CLIENT_DETAILS);
    }

    // The visibility check uses the field key "costcentre", but the keys added are the
    // "costcenter" constants.
    if(visibleUserFieldKeys.contains("costcentre"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_COST_CENTRE);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_COST_CENTRE);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_COST_CENTRE);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_COST_CENTRE);
    }

    if(visibleUserFieldKeys.contains("note"))
    {
      placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_NOTE);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_NOTE);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_NOTE);
      placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_NOTE);
    }

    // Link and user class keys are added for every role without a visibility check; the owner GUID
    // key was already added among the basic ticket keys above.
    placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_LINK);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_OWNER_USER_CLASS);

    // Creator, dispatcher and last editor GUIDs are added here rather than with the owner GUID,
    // but they are equally unconditional.
    placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_GUID);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_LINK);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_CREATOR_USER_CLASS);

    placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_GUID);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_LINK);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_DISPATCHER_USER_CLASS);

    placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_GUID);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_LINK);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_LAST_EDITOR_USER_CLASS);

    // ACTION PLACEHOLDERS
    placeholderKeys.add(PROPERTY_PLACEHOLDER_ACTION_NAME);
    // Action keys are always offered, without any visibility check.
    placeholderKeys.add(PROPERTY_PLACEHOLDER_ACTION_ID);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_ACTION_WHEN);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_ACTION_WHEN_TIMESTAMP);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_ACTION_DESCRIPTION);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_ACTION_USER);
    placeholderKeys.add(PROPERTY_PLACEHOLDER_ACTION_USER_GUID);
    // Every key in the action group is offered here, matching the values that
    // fillActionPlaceholderValuesFor fills.
    placeholderKeys.add(PROPERTY_PLACEHOLDER_ACTION_EMAIL_SENDER);

    // HTML and plain text versions of the action text
    placeholderKeys.add(PROPERTY_PLACEHOLDER_ACTION_BODY_TEXT_HTML);
    // The HTML key is added before the plain-text key, the reverse of their declaration order.
    placeholderKeys.add(PROPERTY_PLACEHOLDER_ACTION_BODY_TEXT_PLAIN);

    // third party placeholders
    List<PlaceholderProvider> placeholderProviders = DynamicExtensionManager.getInstance().get(PlaceholderProvider.class);
    // Provider keys are appended in the order the extension manager returns the providers, without
    // checks for duplicates or collisions with built-in keys.
    placeholderProviders.forEach(p -> p.getAdditionalPlaceholderKeys().forEach(placeholderKeys::add));

    // check ticket field definitions to add placeholders based on their name
    List<TicketFieldDefinition> ticketFieldDefinitions = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
    // Each registered ticket field definition yields one "ticket.<key>" placeholder, added after
    // all fixed and provider keys.
    ticketFieldDefinitions.forEach(d -> {
      // Owner-related field definitions are skipped, so no "ticket." key comes from them; owner
      // values are offered through the "owner." group instead.
      if (d instanceof AbstractTicketFieldDefinitionForTicketOwner)
      {
        return;
      }
      // The prefix turns a field key such as "subject" into "ticket.subject", the form checked
      // against IDS_THAT_ARE_ACTUALLY_DISPLAY_NAMES.
      String ticketPlaceholderKey = "ticket." + d.getKey();
      // For listed keys, the last two characters ("id") are dropped and ".displayname" is
      // appended; for example "statusid" becomes "ticket.statusid", matches the set, and is
      // offered as "ticket.status.displayname".
      if (IDS_THAT_ARE_ACTUALLY_DISPLAY_NAMES.contains(ticketPlaceholderKey))
      {
        // replace the id version with the .displayname version
        ticketPlaceholderKey = "ticket." + d.getKey().substring(0, d.getKey().length() - 2) + ".displayname";
      }
      placeholderKeys.add(ticketPlaceholderKey);
    });

    // Only custom user fields of type String whose key is visible produce placeholders. Each such
    // field adds four keys with a ".custom." infix; for example, key "shoesize" yields
    // dispatcher.custom.shoesize, owner.custom.shoesize, lasteditor.custom.shoesize and
    // creator.custom.shoesize.
    List<UserField> userFieldDefinitions = userFields.get();
    userFieldDefinitions.stream()
            .filter(f -> f.isCustomField() && f.getValueType() == String.class && visibleUserFieldKeys.contains(f.getKey()))
            .forEach(d ->
            {
              String dispatcherKey = "dispatcher.custom." + d.getKey();
              placeholderKeys.add(dispatcherKey);
              String ownerKey = "owner.custom." + d.getKey();
              placeholderKeys.add(ownerKey);
              String lastEditorKey = "lasteditor.custom." + d.getKey();
              placeholderKeys.add(lastEditorKey);
              String creatorKey = "creator.custom." + d.getKey();
              placeholderKeys.add(creatorKey);
            });

    // The caller receives a freshly built mutable list, so changes to it do not affect later
    // calls.
    return placeholderKeys;
  }

  /**
   * Depending on the context, the ticket default actual value does not have the same notation.
   * So if the task has one of the triggers or the series that support the ticket placeholders with curly brackets then
   * we need to use them, otherwise use the square brackets version
   *
   * @param taskID TaskPlanner task's GUID
   * @param textField The text field we want to populate the default value
   */
  static void setPlaceholderDynamicallyForTextFieldInAction(GUID taskID, TextField textField)
  {
    // A null task id skips the lookup, so both flags stay false and the curly form is used.
    TaskDefinition taskDefinition = taskID == null ? null : TaskPlanner.getInstance().getTaskDefinition(taskID);
    // Set when a trigger or series of the task supports the curly-bracket form.
    boolean hasPlaceholderSquiggly = false;
    // Set when a job of the task supports only the square-bracket form.
    boolean hasPlaceholderSquare = false;
    // If the task is not found, both flags stay false and the curly form is the result.
    if (taskDefinition != null)
    {
      //squigy bracket place holder {..}
      List<String> squigglyTriggers = new ArrayList<String>()
      {{
          // The double-brace initializer creates an anonymous ArrayList subclass that is rebuilt
          // on every call; its entries are extension names compared with each trigger's extension
          // name.
          add("taskplanner.helpdesk");
          add("trigger.helpdesk.statuschange");
          add("trigger.helpdesk.processstarted");
        }};
      List<String> squigglySeries = new ArrayList<>()
      {{
          // Series extension names that enable the curly form when no trigger has already enabled
          // it.
          add("series.helpdesk.process-started");
          add("series.helpdesk.target-time-passed");
          add("series.helpdesk.ticketcreated");
          add("series.helpdesk.tickets-with-status");
        }};
      //squigy & square partial support
      SeriesDefinition series = taskDefinition.getSeries();
      // One matching trigger is enough. The series is examined only when no trigger matched, and a
      // task without a series is handled by the null check.
      if (taskDefinition.getTriggers().stream().anyMatch(t -> squigglyTriggers.contains(t.getExtensionName())))
      {
        hasPlaceholderSquiggly = true;
      }
      else if (series != null && squigglySeries.contains(taskDefinition.getSeries().getExtensionName()))
      {
        hasPlaceholderSquiggly = true;
      }
      //only square support
      if (taskDefinition.getJobs().stream().anyMatch(j -> "quickticket.taskplanner.createfromquickticketjob".equals(j.getExtensionName())))
      {
        hasPlaceholderSquare = true;
      }
    }
    // The square form wins only when a quick-ticket job is present and no curly-supporting trigger
    // or series is found. For example, a quick-ticket job with a status-change trigger gives
    // "{Ticket ID}", while the same job with no matching trigger or series gives "[Ticket ID]";
    // all other cases default to curly.
    if (!hasPlaceholderSquiggly && hasPlaceholderSquare)
    {
      textField.setValue("[" + PROPERTY_PLACEHOLDER_TICKET_IDS + "]");
    }
    else
    {
      textField.setValue("{" + PROPERTY_PLACEHOLDER_TICKET_IDS + "}");
    }
  }

  /**
   *
   * @param action the action itself
   * @param reaStepData the ticket entry for this action
   * @param reaStepText the ticket text for this action
   * @return the action placeholder values by placeholder key
   */
  static Map<String, String> fillActionPlaceholderValuesFor(ActionVO action, ReaStepVO reaStepData, ReaStepTextVO reaStepText)
  {
    // A new map is built per call; provider values are merged last.
    Map<String, String> props = new HashMap<>();

    // fill general action placeholders
    props.put(HDPlaceholders.PROPERTY_PLACEHOLDER_ACTION_NAME, action.getDisplayValue());
    // Name and unique id come from the action alone, so they are filled even when reaStepData is
    // null.
    props.put(HDPlaceholders.PROPERTY_PLACEHOLDER_ACTION_ID, action.getUniqueID());
    // Without a ticket entry, the current time stands in for the entry's end date; both
    // "action.when" and its timestamp use this value.
    long reaStepDate = reaStepData != null ? reaStepData.getEndDate() : System.currentTimeMillis();
    // Formats with a medium date and short time style in the locale of the current request thread,
    // converting the instant in the JVM's default time zone; the Date object only serves to obtain
    // the Instant.
    String whenString = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(ClientLocale.getThreadLocale()).format(ZonedDateTime.ofInstant(new Date(reaStepDate).toInstant(), ZoneId.systemDefault()));
    props.put(HDPlaceholders.PROPERTY_PLACEHOLDER_ACTION_WHEN, whenString);
    String displayName = reaStepData != null ? reaStepData.getValue(ReaStepVO.FIELD_USER_DISPLAY_NAME) : "";
    // Stores the same instant as the formatted value above, as raw milliseconds.
    props.put(HDPlaceholders.PROPERTY_PLACEHOLDER_ACTION_WHEN_TIMESTAMP, "" + reaStepDate);
    props.put(HDPlaceholders.PROPERTY_PLACEHOLDER_ACTION_USER, displayName);

    // Without a ticket entry, the user name and description both fall back to the empty string.
    String description = reaStepData != null ? reaStepData.getDescription() : "";

    // description of the action entry
    props.put(HDPlaceholders.PROPERTY_PLACEHOLDER_ACTION_DESCRIPTION, description);

    // Whenever HTML content exists, use that.
    // Otherwise convert existing plain-text to HTML.
    String htmlText;
    String plainText;
    // reaStepText is dereferenced without a null check, so unlike reaStepData it must be supplied.
    if (reaStepText.hasHtmlContent())
    {
      // HTML content is kept as stored, and the plain-text value is derived from it.
      htmlText = reaStepText.getText();
      plainText = HtmlConverter.html2text(htmlText);
    }
    else
    {
      // Stored plain text is kept, and HTML is generated with the configured default ticket font
      // so it matches other ticket text.
      plainText = reaStepText.getText();
      htmlText = HtmlConverter.text2html(plainText, getDefaultFont());
    }

    // add missing html tags
    if ((htmlText != null) && !htmlText.toLowerCase().startsWith("<html>"))
    {
      // Wraps content that does not already begin with an html tag (compared case-insensitively);
      // a null HTML text is left null.
      htmlText = "<html>" + htmlText + "</html>";
    }

    // Both text forms are always present as keys, even when the value is null.
    props.put(HDPlaceholders.PROPERTY_PLACEHOLDER_ACTION_BODY_TEXT_PLAIN, plainText);
    props.put(HDPlaceholders.PROPERTY_PLACEHOLDER_ACTION_BODY_TEXT_HTML, htmlText);

    // GUID of the acting user and the email sender of the entry
    String sender = reaStepData != null ? reaStepData.getValue(ReaStepVO.FIELD_EMAIL_IN) : "";
    // A null sender or user id is stored as an empty string, so these two values are never null in
    // the map.
    GUID userId = reaStepData != null ? reaStepData.getUserID() : null;
    props.put(HDPlaceholders.PROPERTY_PLACEHOLDER_ACTION_USER_GUID, userId != null ? userId.toString(): "");
    props.put(HDPlaceholders.PROPERTY_PLACEHOLDER_ACTION_EMAIL_SENDER, sender != null ? sender : "");

    // additional placeholder values from the placeholder providers
    List<PlaceholderProvider> placeholderProviders = DynamicExtensionManager.getInstance().get(PlaceholderProvider.class);
    // Provider values are put after the built-in values, so a provider returning a built-in key
    // overrides it, and a later provider overrides an earlier one for the same key.
    placeholderProviders.forEach(p -> p.getPlaceholderValuesFor(action, reaStepData, reaStepText).entrySet().forEach(e -> props.put(e.getKey(), e.getValue())));

    return props;
  }

  /**
   * Return the font that is currently set as global default font value.
   *
   * @return the font
   */
  static Font getDefaultFont()
  {
    // The configured values are read first; the defaults of the config keys are used only as
    // fallbacks below.
    String fontName = DEFAULT_TICKET_FONT_NAME_VALUE.get();
    int fontSize = DEFAULT_TICKET_FONT_SIZE_VALUE.get();
    // A null or empty configured name falls back to the key's default name.
    if (StringFunctions.isEmpty(fontName))
    {
      fontName = HDConfigKeys.DEFAULT_TICKET_FONT_NAME.getDefault();
    }
    // A size of zero or less falls back to the key's default, which is stored as a string and
    // parsed, so a non-numeric default would throw NumberFormatException.
    if (fontSize <= 0)
    {
      fontSize = Integer.parseInt(HDConfigKeys.DEFAULT_TICKET_FONT_SIZE.getDefault());
    }
    // Always a plain style; only the name and size come from configuration.
    return new Font(fontName, Font.PLAIN, fontSize);
  }
}
