/*
 * Builds a map from placeholder names to display strings for one helpdesk ticket, used to fill
 * text templates. The static entry point hands the ticket to a shared instance. That instance
 * resolves four related users (owner, creator, dispatcher and last editor) and adds their
 * attributes, but only for user fields the current user may see. It then adds every registered
 * ticket field, the links, the inquiry text in plain and HTML form, and the combined HTML history
 * of the ticket's steps. Lookups that fail or are denied yield empty strings rather than
 * exceptions, so each key still appears in the map.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * helpdesk specific placeholder values
 *
 */
public class HDPlaceholderUtils
{
  /**
   * Holds the configured server URL; it is read on every link build, so a configuration change
   * applies to the next call without a restart.
   */
  private static final ConfigValue<String> EXTERNAL_URL = new ConfigValue<>(ConfigKey.SERVER_URL);

  /**
   * Lists the registered user fields; the main method reads it to add a placeholder for each
   * visible custom text field.
   */
  static final DynamicExtension<UserField> userFields = new DynamicExtension<>( UserField.class );

  /**
   * Shared instance behind the static entry point; it keeps no per-call state, so each call starts
   * from a fresh map.
   */
  private static HDPlaceholderUtils INSTANCE = new HDPlaceholderUtils();

  public static Map<String, String> fillPlaceholderValuesFor( TicketVO ticket )
  {
    return INSTANCE.fillPlaceholderValuesImpl( ticket );
  }

  /**
   * Fills the map step by step, and later puts replace earlier ones with the same key. Users that
   * cannot be resolved become empty strings, so templates never meet a missing user. A null ticket
   * gives an empty mutable map.
   */
  public Map<String, String> fillPlaceholderValuesImpl( TicketVO ticket )
  {
    if ( ticket == null )
    {
      return new HashMap<>();
    }

    // The ticket link is built first and stored near the end under ticket.link.
    String ticketLink = getTicketLink( ticket );

    Map<String, String> placeholderValues = new HashMap<>();

    addTicketCategoryIdPlaceholder( ticket, placeholderValues );

    // Each resolver returns null when its user cannot be found; every helper below turns a null
    // user into an empty string.
    UserAccount owner = getOwner( ticket );
    UserAccount creator = getCreator( ticket );
    UserAccount dispatcher = getDispatcher( ticket );
    UserAccount lastEditor = getLastEditor( ticket );

    List<FieldDefinition> fieldDefinitionsRaw = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
    // Keeps only user field definitions that have a key and a non-blank label and that the calling
    // thread's current user may see. The placeholder set therefore depends on who runs this code,
    // not on the ticket. Collecting into a set drops order and duplicates.
    Set<String> visibleUserFieldKeys = fieldDefinitionsRaw.stream()
                                                          .sorted( Comparator.comparingInt( FieldDefinition::getPriority ) )
                                                          .filter( f -> f instanceof UserFieldDefinition && f.getFieldKey() != null &&
                                                              f.getLabel() != null && !f.getLabel().isBlank() &&
                                                              ( (UserFieldDefinition)f ).isAvailable( UserManager.getInstance().getCurrentUserAccount() ) )
                                                          .map( f -> f.getFieldKey() )
                                                          .collect( Collectors.toSet() );

    // The owner ID is always added, whether or not any user field is visible.
    placeholderValues.put( "owner.id",  owner != null && owner.getID() != null ? owner.getID().toString() : "" );

    // Display names appear when any one of the first name, last name or email fields is visible.
    // For example, with only email visible, both the name and the email placeholders are added.
    if (  visibleUserFieldKeys.contains( "firstname" ) || visibleUserFieldKeys.contains( "lastname" ) ||
          visibleUserFieldKeys.contains( "email" ) )
    {
      placeholderValues.put( "owner.name", getUserDisplayName( owner ) );
      placeholderValues.put( "creator.name", getUserDisplayName( creator ) );
      placeholderValues.put( "dispatcher.name", getUserDisplayName( dispatcher ) );
      placeholderValues.put( "lasteditor.name", getUserDisplayName(lastEditor) );
    }

    if (visibleUserFieldKeys.contains( "email" ))
    {
      placeholderValues.put( "owner.email", getUserField( owner, UsersAndGroups.FIELD_EMAIL ) );
      placeholderValues.put( "creator.email", getUserField( creator, UsersAndGroups.FIELD_EMAIL ) );
      placeholderValues.put( "dispatcher.email", getUserField( dispatcher, UsersAndGroups.FIELD_EMAIL ) );
      placeholderValues.put( "lasteditor.email", getUserField( lastEditor, UsersAndGroups.FIELD_EMAIL ) );
    }

    if (visibleUserFieldKeys.contains( "custom1" ))
    {
      // Each custom field is looked up by key four times, once per role; its value is empty for
      // any role whose user is unresolved.
      placeholderValues.put( "owner.custom1", getUserField( owner, UsersAndGroups.getFieldByKey( "custom1" ) ) );
      placeholderValues.put( "creator.custom1", getUserField( creator, UsersAndGroups.getFieldByKey( "custom1" ) ) );
      placeholderValues.put( "dispatcher.custom1", getUserField( dispatcher, UsersAndGroups.getFieldByKey( "custom1" ) ) );
      placeholderValues.put( "lasteditor.custom1", getUserField( lastEditor, UsersAndGroups.getFieldByKey( "custom1" ) ) );
    }
    if (visibleUserFieldKeys.contains( "custom2" ))
    {
      placeholderValues.put( "owner.custom2", getUserField( owner, UsersAndGroups.getFieldByKey( "custom2" ) ) );
      placeholderValues.put( "creator.custom2", getUserField( creator, UsersAndGroups.getFieldByKey( "custom2" ) ) );
      placeholderValues.put( "dispatcher.custom2", getUserField( dispatcher, UsersAndGroups.getFieldByKey( "custom2" ) ) );
      placeholderValues.put( "lasteditor.custom2", getUserField( lastEditor, UsersAndGroups.getFieldByKey( "custom2" ) ) );
    }
    if (visibleUserFieldKeys.contains( "custom3" ))
    {
      placeholderValues.put( "owner.custom3", getUserField( owner, UsersAndGroups.getFieldByKey( "custom3" ) ) );
      placeholderValues.put( "creator.custom3", getUserField( creator, UsersAndGroups.getFieldByKey( "custom3" ) ) );
      placeholderValues.put( "dispatcher.custom3", getUserField( dispatcher, UsersAndGroups.getFieldByKey( "custom3" ) ) );
      placeholderValues.put( "lasteditor.custom3", getUserField( lastEditor, UsersAndGroups.getFieldByKey( "custom3" ) ) );
    }
    if (visibleUserFieldKeys.contains( "custom4" ))
    {
      placeholderValues.put( "owner.custom4", getUserField( owner, UsersAndGroups.getFieldByKey( "custom4" ) ) );
      placeholderValues.put( "creator.custom4", getUserField( creator, UsersAndGroups.getFieldByKey( "custom4" ) ) );
      placeholderValues.put( "dispatcher.custom4", getUserField( dispatcher, UsersAndGroups.getFieldByKey( "custom4" ) ) );
      placeholderValues.put( "lasteditor.custom4", getUserField( lastEditor, UsersAndGroups.getFieldByKey( "custom4" ) ) );
    }
    if (visibleUserFieldKeys.contains( "custom5" ))
    {
      placeholderValues.put( "owner.custom5", getUserField( owner, UsersAndGroups.getFieldByKey( "custom5" ) ) );
      placeholderValues.put( "creator.custom5", getUserField( creator, UsersAndGroups.getFieldByKey( "custom5" ) ) );
      placeholderValues.put( "dispatcher.custom5", getUserField( dispatcher, UsersAndGroups.getFieldByKey( "custom5" ) ) );
      placeholderValues.put( "lasteditor.custom5", getUserField( lastEditor, UsersAndGroups.getFieldByKey( "custom5" ) ) );
    }
    if (visibleUserFieldKeys.contains( "custom6" ))
    {
      placeholderValues.put( "owner.custom6", getUserField( owner, UsersAndGroups.getFieldByKey( "custom6" ) ) );
      placeholderValues.put( "creator.custom6", getUserField( creator, UsersAndGroups.getFieldByKey( "custom6" ) ) );
      placeholderValues.put( "dispatcher.custom6", getUserField( dispatcher, UsersAndGroups.getFieldByKey( "custom6" ) ) );
      placeholderValues.put( "lasteditor.custom6", getUserField( lastEditor, UsersAndGroups.getFieldByKey( "custom6" ) ) );
    }
    // The location is resolved through the location manager to its display value, not taken as the
    // raw stored ID.
    if (visibleUserFieldKeys.contains( "location" ))
    {
      placeholderValues.put( "owner.location", getUserLocation( owner ) );
      placeholderValues.put( "creator.location", getUserLocation( creator ) );
      placeholderValues.put( "dispatcher.location", getUserLocation( dispatcher ) );
      placeholderValues.put( "lasteditor.location", getUserLocation( lastEditor ) );
    }
    if (visibleUserFieldKeys.contains( "telephone" ))
    {
      placeholderValues.put( "owner.telephone", getUserField( owner, UsersAndGroups.FIELD_TELEPHONE ) );
      placeholderValues.put( "creator.telephone", getUserField( creator, UsersAndGroups.FIELD_TELEPHONE ) );
      placeholderValues.put( "dispatcher.telephone", getUserField( dispatcher, UsersAndGroups.FIELD_TELEPHONE ) );
      placeholderValues.put( "lasteditor.telephone", getUserField( lastEditor, UsersAndGroups.FIELD_TELEPHONE ) );
    }
    if (visibleUserFieldKeys.contains( "room" ))
    {
      placeholderValues.put( "owner.room", getUserField( owner, HDUsersAndGroups.FIELD_ROOM ) );
      placeholderValues.put( "creator.room", getUserField( creator, HDUsersAndGroups.FIELD_ROOM ) );
      placeholderValues.put( "dispatcher.room", getUserField( dispatcher, HDUsersAndGroups.FIELD_ROOM ) );
      placeholderValues.put( "lasteditor.room", getUserField( lastEditor, HDUsersAndGroups.FIELD_ROOM ) );
    }
    if (visibleUserFieldKeys.contains( "department" ))
    {
      placeholderValues.put( "owner.department", getUserField( owner, UsersAndGroups.getFieldByKey( "department" ) ) );
      placeholderValues.put( "creator.department", getUserField( creator, UsersAndGroups.getFieldByKey( "department" ) ) );
      placeholderValues.put( "dispatcher.department", getUserField( dispatcher, UsersAndGroups.getFieldByKey( "department" ) ) );
      placeholderValues.put( "lasteditor.department", getUserField( lastEditor, UsersAndGroups.getFieldByKey( "department" ) ) );
    }
    if (visibleUserFieldKeys.contains( "language" ))
    {
      placeholderValues.put( "owner.language", getUserField( owner, HDUsersAndGroups.FIELD_LANGUAGE ) );
      placeholderValues.put( "creator.language", getUserField( creator, HDUsersAndGroups.FIELD_LANGUAGE ) );
      placeholderValues.put( "dispatcher.language", getUserField( dispatcher, HDUsersAndGroups.FIELD_LANGUAGE ) );
      placeholderValues.put( "lasteditor.language", getUserField( lastEditor, HDUsersAndGroups.FIELD_LANGUAGE ) );
    }
    if (visibleUserFieldKeys.contains( "computername" ))
    {
      placeholderValues.put( "owner.computername", getUserField( owner, HDUsersAndGroups.FIELD_COMPUTER_NAME ) );
      placeholderValues.put( "creator.computername", getUserField( creator, HDUsersAndGroups.FIELD_COMPUTER_NAME ) );
      placeholderValues.put( "dispatcher.computername", getUserField( dispatcher, HDUsersAndGroups.FIELD_COMPUTER_NAME ) );
      placeholderValues.put( "lasteditor.computername", getUserField( lastEditor, HDUsersAndGroups.FIELD_COMPUTER_NAME ) );
    }
    if (visibleUserFieldKeys.contains( "clientdetails" ))
    {
      placeholderValues.put( "owner.clientdetails", getUserField( owner, HDUsersAndGroups.FIELD_CLIENT_DETAILS ) );
      placeholderValues.put( "creator.clientdetails", getUserField( creator, HDUsersAndGroups.FIELD_CLIENT_DETAILS ) );
      placeholderValues.put( "dispatcher.clientdetails", getUserField( dispatcher, HDUsersAndGroups.FIELD_CLIENT_DETAILS ) );
      placeholderValues.put( "lasteditor.clientdetails", getUserField( lastEditor, HDUsersAndGroups.FIELD_CLIENT_DETAILS ) );
    }
    // The visibility check uses the key costcentre, while the placeholders written are
    // owner.costcenter and so on; templates must use the costcenter spelling.
    if (visibleUserFieldKeys.contains( "costcentre" ))
    {
      placeholderValues.put( "owner.costcenter", getUserField( owner, HDUsersAndGroups.FIELD_COST_CENTRE ) );
      placeholderValues.put( "creator.costcenter", getUserField( creator, HDUsersAndGroups.FIELD_COST_CENTRE ) );
      placeholderValues.put( "dispatcher.costcenter", getUserField( dispatcher, HDUsersAndGroups.FIELD_COST_CENTRE ) );
      placeholderValues.put( "lasteditor.costcenter", getUserField( lastEditor, HDUsersAndGroups.FIELD_COST_CENTRE ) );
    }
    if (visibleUserFieldKeys.contains( "note" ))
    {
      placeholderValues.put( "owner.note", getUserField( owner, UsersAndGroups.FIELD_NOTE ) );
      placeholderValues.put( "creator.note", getUserField( creator, UsersAndGroups.FIELD_NOTE ) );
      placeholderValues.put( "dispatcher.note", getUserField( dispatcher, UsersAndGroups.FIELD_NOTE ) );
      placeholderValues.put( "lasteditor.note", getUserField( lastEditor, UsersAndGroups.FIELD_NOTE ) );
    }
    // The ID, link and user class of each role are added without any visibility check.
    placeholderValues.put( "owner.link", getUserLink( owner ) );
    placeholderValues.put( "owner.userclass", getUserClass( owner ) );
    placeholderValues.put( "creator.id", creator != null && creator.getID() != null ? creator.getID().toString() : "" );
    placeholderValues.put( "creator.link", getUserLink( creator ) );
    placeholderValues.put( "creator.userclass", getUserClass( creator ) );
    placeholderValues.put( "dispatcher.id", dispatcher != null && dispatcher.getID() != null ? dispatcher.getID().toString() : "" );
    placeholderValues.put( "dispatcher.link", getUserLink( dispatcher ) );
    placeholderValues.put( "dispatcher.userclass", getUserClass( dispatcher ) );
    placeholderValues.put( "lasteditor.id", lastEditor != null && lastEditor.getID() != null ? lastEditor.getID().toString() : "" );
    placeholderValues.put( "lasteditor.link", getUserLink( lastEditor ) );
    placeholderValues.put( "lasteditor.userclass", getUserClass( lastEditor ) );

    List<TicketFieldDefinition> ticketFieldDefinitions = DynamicExtensionManager.getInstance()
                                                                                .get( TicketFieldDefinition.class );
    // Adds one ticket.<key> entry per registered ticket field definition, plus shortened aliases
    // for some of them.
    ticketFieldDefinitions.forEach( d -> {
      // Definitions based on the ticket owner are skipped, so owner-derived fields get no ticket.*
      // entry from this loop.
      if ( d instanceof AbstractTicketFieldDefinitionForTicketOwner )
      {
        return;
      }
      String key = "ticket." + d.getKey();
      String displayValue;

      // The ticket ID is written as the plain number instead of the definition's display value.
      if ( "ticketid".equals( d.getKey() ) )
      {
        displayValue = ticket.getID() + "";
      }
      else
      {
        displayValue = d.getDisplayValue( ticket );
      }
      placeholderValues.put( key, displayValue );

      // For keys in that set, the last two characters of the definition key are cut off to form an
      // extra .displayname key. For example, a definition key statusid would also yield
      // ticket.status.displayname with the same value.
      if (HDPlaceholders.IDS_THAT_ARE_ACTUALLY_DISPLAY_NAMES.contains( key ))
      {
        placeholderValues.put( "ticket." + d.getKey().substring( 0, d.getKey().length()-2 ) + ".displayname", displayValue );
      }

      // A key that starts with one of these prefixes is also stored under the bare prefix. For
      // example, ticket.categoryid would also fill ticket.category. Only the first matching prefix
      // in this chain applies.
      if ( key.startsWith( "ticket.category" ) )
      {
        placeholderValues.put( "ticket.category", displayValue );
      }
      else if ( key.startsWith( "ticket.classification" ) )
      {
        placeholderValues.put( "ticket.classification", displayValue );
      }
      else if ( key.startsWith( "ticket.priority" ) )
      {
        placeholderValues.put( "ticket.priority", displayValue );
      }
    } );

    // A ticket without a GUID attribute gets an empty string, not the text null.
    GUID guid = ticket.getAttribute( Tickets.ATTRIBUTE_TICKET_GUID );
    placeholderValues.put( "ticket.guid", guid == null ? "" : guid.toString() );
    placeholderValues.put( "ticket.link", ticketLink );
    GUID resourceID = ticket.getResourceID();
    String resourceEmail = "";
    // The resource email stays empty when the ticket has no resource ID or no group exists for it.
    if ( resourceID != null )
    {
      UserGroupInfo resource = UserGroupManager.getInstance().getGroup( resourceID );
      if ( resource != null )
      {
        resourceEmail = resource.getValue( HDUsersAndGroups.RES_FIELD_EMAIL );
      }
    }
    placeholderValues.put( "ticket.resource.email", resourceEmail );

    // The value is the ticket ID followed by one space; the key itself contains a space.
    placeholderValues.put( "Ticket ID", ticket.getID() + " " );
    placeholderValues.put( "ticket.ticketidlong", "" + Tickets.encodeTicketId( ticket.getID() ) );

    // get the task description/ initial Re@ step text and make HTML and text variants
    int initialReaStepID = ticket.getInitialReaStepID();
    ReaStepTextVO reaStepText = null;
    try
    {
      // An access denial is logged and leaves the text null, which leads to the empty-string
      // branch below.
      reaStepText = TicketManager.getReader().getReaStepText( initialReaStepID );
    }
    catch ( AccessDeniedException e )
    {
      HDLogger.warn( "Access denied when reading initial ReaStepText " + initialReaStepID + ": " + e.getMessage() );
    }
    if ( reaStepText != null )
    {
      // Both variants come from one stored text. HTML content is converted down to plain text, and
      // plain content is converted up to HTML in the default placeholder font.
      String inquiryPlainText = reaStepText.hasHtmlContent() ? HtmlConverter.html2text( reaStepText.getText() ) :
        reaStepText.getText();
      String inquiryHtml = reaStepText.hasHtmlContent() ? reaStepText.getText() :
        HtmlConverter.text2html( reaStepText.getText(), HDPlaceholders.getDefaultFont() );
      // Wraps the HTML in html tags unless it already starts with them, ignoring case, so a
      // template always receives a complete HTML document.
      if ( inquiryHtml != null && !inquiryHtml.toLowerCase().startsWith( "<html>" ) )
      {
        inquiryHtml = "<html>" + inquiryHtml + "</html>";
      }
      placeholderValues.put( "ticket.inquirytext", inquiryPlainText );
      placeholderValues.put( "ticket.inquirytext.html", inquiryHtml );
    }
    else
    {
      placeholderValues.put( "ticket.inquirytext", "" );
      placeholderValues.put( "ticket.inquirytext.html", "" );
    }

    // add ReaStep history also (an HTML component)
    try
    {
      // Any exception from building the history, including a denied step read inside it, is caught
      // here. The whole history then becomes empty while the other placeholders stay intact.
      String reaHistoryHtml = buildReaStepHistoryHtml( ticket );
      placeholderValues.put( "ticket.reastephistory", reaHistoryHtml );
    }
    catch ( Exception ex )
    {
      HDLogger.warn( "Could not build ReaStep history for ticket #" + ticket.getID() + ": " + ex );
      placeholderValues.put( "ticket.reastephistory", "" );
    }

    List<UserField> userFieldDefinitions = userFields.get();
    // Only custom fields of type String whose key is visible are used. Each one gets a
    // <role>.custom.<key> entry for all four roles, in addition to the fixed custom1 to custom6
    // keys above.
    userFieldDefinitions.stream().filter( f -> f.isCustomField() && f.getValueType() == String.class
        && visibleUserFieldKeys.contains( f.getKey() ) ).forEach( d -> {
      String dispatcherKey = "dispatcher.custom." + d.getKey();
      placeholderValues.put( dispatcherKey, getUserField( dispatcher, d ) );
      String ownerKey = "owner.custom." + d.getKey();
      placeholderValues.put( ownerKey, getUserField( owner, d ) );
      String creatorKey = "creator.custom." + d.getKey();
      placeholderValues.put( creatorKey, getUserField( creator, d ) );
      String lasteditorKey = "lasteditor.custom." + d.getKey();
      placeholderValues.put( lasteditorKey, getUserField( lastEditor, d ) );
    } );
    return placeholderValues;
  }

  /**
   * put into the placeholders the value of placeholder 'ticket.category.id'<br>
   * @param ticket the {@link TicketVO} object
   * @param placeholderValues the map that contains the placeholders
   */
  static void addTicketCategoryIdPlaceholder( TicketVO ticket, Map<String, String> placeholderValues )
  {
    Integer categoryId = ticket.getCategoryID();
    // A null or non-positive category ID gives an empty string. For example, 0 gives an empty
    // string and 7 gives 7.
    placeholderValues.put( "ticket.category.id",
                           categoryId != null && categoryId.intValue() > 0 ? String.valueOf( categoryId ) : "" );
  }

  /**
   * Resolves the user's class ID through the user class manager and returns its display value. A
   * null user or an unknown class gives an empty string.
   */
  private String getUserClass( UserAccount user )
  {
    if ( user == null )
    {
      return "";
    }
    Integer userClassID = user.getValue( HDUsersAndGroups.FIELD_CLASS_ID );
    UserClassVO userClassVO = UserClassManager.getInstance().get( userClassID );

    return userClassVO == null ? "" : userClassVO.getDisplayValue();
  }

  /**
   * Works like the user class lookup, but resolves the stored location ID through the location
   * manager.
   */
  private String getUserLocation( UserAccount user )
  {
    if ( user == null )
    {
      return "";
    }
    Integer location = user.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
    LocationVO locationVO = LocationManager.getInstance().get( location );

    return locationVO == null ? "" : locationVO.getDisplayValue();
  }

  /**
   * Find the dispatcher of a specific ticket, if there is any
   * 
   * @param ticket The ticket to be checked.
   * @return the user account of the dispatcher if it could be determined, otherwise null.
   */
  private @Nullable UserAccount getDispatcher( TicketVO ticket )
  {
    // The dispatcher is the user recorded on the dispatching step. A missing step ID, a denied
    // read, a missing step or a step without a user all give null.
    Integer dispatchingReaStepID = ticket.getDispatchingReaStepID();
    if ( dispatchingReaStepID == null )
    {
      return null;
    }
    ReaStepVO reaStep = null;
    try
    {
      reaStep = TicketManager.getReader().getReaStep( dispatchingReaStepID );
    }
    catch ( AccessDeniedException e )
    {
      HDLogger.warn( "Access denied when reading ReaStep " + dispatchingReaStepID + ": " + e.getMessage() );
      return null;
    }
    if ( reaStep == null )
    {
      return null;
    }
    GUID dispatcher = reaStep.getUserID();
    if ( dispatcher == null )
    {
      return null;
    }
    return UserManager.getInstance().getUserAccount( dispatcher );
  }

  /**
   * Find the last editor of a specific ticket, if there is any
   * 
   * @param ticket The ticket to be checked.
   * @return the user account of the last editor if it could be determined, otherwise null.
   */
  private @Nullable UserAccount getLastEditor( TicketVO ticket )
  {
    // check ATTRIBUTE_LAST_EDITOR_GUID
    GUID lastEditor = ticket.getAttribute( Tickets.ATTRIBUTE_LAST_EDITOR_GUID );
    if ( lastEditor == null )
    {
      return null;
    }
    return UserManager.getInstance().getUserAccount( lastEditor );
  }

  /**
   * Find the owner of a specific ticket, if there is any
   * 
   * @param ticket The ticket to be checked.
   * @return the user account of the owner if it could be determined, otherwise null.
   */
  private @Nullable UserAccount getOwner( TicketVO ticket )
  {
    // check if there is an owner at all
    GUID owner = ticket.getOwnerID();
    if ( owner == null )
    {
      return null;
    }
    return UserManager.getInstance().getUserAccount( owner );
  }

  /**
   * Find the creator of a specific ticket, if there is any
   * 
   * @param ticket The ticket to be checked.
   * @return the user account of the creator if it could be determined, otherwise null.
   */
  private @Nullable UserAccount getCreator( TicketVO ticket )
  {
    // The creator is the user recorded on the ticket's initial step. Denied reads are logged and
    // give null, as in the dispatcher lookup.
    int reaId = ticket.getInitialReaStepID();
    ReaStepVO reaStep = null;
    try
    {
      reaStep = TicketManager.getReader().getReaStep( reaId );
    }
    catch ( AccessDeniedException e )
    {
      HDLogger.warn( "Access denied when reading ReaStep " + reaId + ": " + e.getMessage() );
      return null;
    }
    if ( reaStep == null )
    {
      return null;
    }
    GUID dispatcher = reaStep.getUserID();
    if ( dispatcher == null )
    {
      return null;
    }
    return UserManager.getInstance().getUserAccount( dispatcher );
  }

  /**
   * Returns an empty string for a null user; otherwise it passes on the stored field value
   * unchanged.
   */
  private @Nonnull String getUserField( UserAccount user, UserField<String> field )
  {
    if ( user == null )
    {
      return "";
    }
    return user.getValue( field );
  }

  private @Nonnull String getUserDisplayName( UserAccount user )
  {
    if ( user == null )
    {
      return "";
    }
    return user.getDisplayName();
  }

  /**
   * Builds a link to the user's page under the configured server URL. A trailing slash is trimmed
   * first so the path is joined with a single slash. A user without an ID gets only the base URL.
   */
  private @Nonnull String getUserLink( UserAccount user )
  {
    if ( user == null )
    {
      return "";
    }
    String baseURL = EXTERNAL_URL.get();
    if ( baseURL.endsWith( "/" ) )
    {
      baseURL = baseURL.substring( 0, baseURL.length() - 1 );
    }
    GUID guid = user.getID();
    if ( guid == null )
    {
      return baseURL;
    }

    return baseURL + "/usersandgroups/user/" + guid.toString();
  }

  /**
   * Builds the ticket page link from the configured server URL, trimming a trailing slash in the
   * same way as the user link.
   */
  private @Nonnull String getTicketLink( TicketVO ticket )
  {
    if ( ticket == null )
    {
      return "";
    }
    String baseURL = EXTERNAL_URL.get();
    if ( baseURL.endsWith( "/" ) )
    {
      baseURL = baseURL.substring( 0, baseURL.length() - 1 );
    }

    return baseURL + "/ticketlist/ticket/" + ticket.getID();
  }

  /**
   * Get the Integer representations of the ticket ID's from the separated list.
   *
   * @param ticketIdString a list with ticket ID's separated by commas, spaces or semicolons. A blank string will result in a empty
   *          list
   * @return the Integer list of ticket ID's
   * @throws NumberFormatException if the ticket IDs can not be converted to Integers
   */
  public static @Nonnull List<Integer> getTicketIds( String ticketIdString )
  {
    // Splits on any single space, comma or semicolon, and the blank filter drops empty pieces
    // between adjacent separators. For example, " 1, 2;3 " gives the list [1, 2, 3]. A non-numeric
    // piece throws NumberFormatException, and a null argument fails on trim.
    return Arrays.stream( ticketIdString.trim().split( "[ ,;]" ) ) // commas, spaces, or semicolons
                 .filter( s -> !s.isBlank() )
                 .map( Integer::parseInt )
                 .collect( Collectors.toList() );
  }

  /**
   * Joins the HTML of all of the ticket's steps, including bundle steps, into one compact HTML
   * string. An empty step list gives an empty string.
   */
  private static String buildReaStepHistoryHtml( @Nonnull TicketVO ticket )
  {
    List<ReaStepVO> steps = TicketManager.getReader().getReaStepsForTicket( ticket.getID(), BundleStepsFilter.WITH_BUNDLE_STEPS );
    if ( steps == null || steps.isEmpty() )
    {
      return "";
    }
    // Tickets with more than 500 steps get an empty history, and a warning is logged instead.
    if ( steps.size() > 500 )
    {
      HDLogger.warn( "buildReaStepHistoryHtml : " + steps.size() + " steps (too many) in ticket #" + ticket.getID() + " => placeholder set to ''!" );
      // safeguard against tickets with a huge HTML history
      return "";
    }
    final Font defaultFont = HDPlaceholders.getDefaultFont();
    StringBuilder buffer = new StringBuilder();
    // Sorts steps by end date in ascending order, with ties broken by step ID, so the history
    // reads oldest first in a stable order.
    steps.stream()
         .sorted( ( s1, s2 ) -> {
           int diff = Long.compare( s1.getEndDate(), s2.getEndDate() );
           return diff != 0 ? diff : Integer.compare( s1.getID(), s2.getID() );
         } )
         .map( step -> {
           // Step text is read without catching access denial, so one denied step ends the whole
           // build; the caller then stores an empty history.
           ReaStepTextVO textVO = TicketManager.getReader().getReaStepText( step.getID() );
           // Steps with no text object or with empty text are mapped to null and filtered out, so
           // they add no separator.
           if ( textVO == null )
           {
             return null;
           }
           String txt = textVO.getText();
           if ( txt == null || txt.isEmpty() )
           {
             return null;
           }
           // convert this ReaStep text to HTML if it is pure text.
           if ( !textVO.hasHtmlContent() )
           {
             // Plain-text steps are converted to HTML in the default font, so all entries share
             // one format before they are joined.
             txt = HtmlConverter.text2html( txt, defaultFont, true );
           }
           return txt;
         } )
         .filter( Objects::nonNull )
         .forEach( html -> { // add this HTML text to the buffer - prepend a <p> and a separator line if necessary
           // The separator goes only between entries, never before the first one. For example,
           // three non-empty steps give two separators.
           if ( buffer.length() > 0 )
           {
             buffer.append( "<p><br></p><hr><p><br></p>" );
           }
           buffer.append( html );
         } );
    // compact the combined HTML text
    return HtmlConverter.getCompactHtmlText( buffer.toString(), null );
  }
}
