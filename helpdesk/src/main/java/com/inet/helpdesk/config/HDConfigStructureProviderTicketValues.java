/*
 * Describes the configuration pages for ticket values (locations, user classes, priorities,
 * thresholds, categories and classifications), validates what a user edits there and writes the
 * results through the manager singletons. The framework asks for groups, then categories, then
 * property groups, then properties, by passing each level's key down to the next method. validate
 * and save both dispatch on a category or property key, read rows from the
 * ConfigStructureSettings, and turn them into value objects by converting JSON maps. Most lists
 * are saved by adding or updating each submitted row and marking persisted rows that are missing
 * as deleted. Categories instead pass through a proposed hierarchy that CategoryHierarchy
 * validates and orders before CategoryManager applies it and reports the stored id for each
 * submitted row.
 */
package com.inet.helpdesk.config;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.LocalizedKeyWithIcon;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryHierarchy;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryName;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines structure for config values, such as locations, userclasses etc. Sets values after
 * receiving them from the configuration.
 */
public class HDConfigStructureProviderTicketValues extends AbstractStructureProvider
{

  //group
  public static final String GROUP_VALUES = "ticketvalues";

  /**
   * Property group keys for the locations category; addPropertiesTo compares against the
   * deactivated key to pick the title label and to tell LocationListConfigProperty which of its
   * two lists to show.
   */
  public static final String PROP_GROUP_LOCATIONS = "helpdesk.main.locations.main";
  public static final String PROP_GROUP_LOCATIONS_DEACTIVATED = "helpdesk.main.locations.deactivated";
  private static final String CATEGORY_LOCATIONS = "helpdesk.main.locations";

  public static final String PROP_GROUP_CLASSIFICATIONS = "helpdesk.main.classifications.main";
  public static final String PROP_GROUP_CLASSIFICATIONS_TITLE_LABEL = "helpdesk.classifications.title_label";
  private static final String CATEGORY_CLASSIFICATIONS = "helpdesk.main.classifications";

  public static final String PROP_GROUP_DEFAULT_VALUES_PRIORITY = "helpdesk.main.defaultvalues.prio";
  public static final String PROP_GROUP_PRIORITIES = "helpdesk.main.priorities.main";
  public static final String PROP_GROUP_PRIORITIES_TITLE_LABEL = "helpdesk.priorities.title_label";
  private static final String CATEGORY_PRIORITIES = "helpdesk.main.priorities";

  public static final String PROP_GROUP_CATEGORIES = "helpdesk.main.categories.main";
  public static final String PROP_GROUP_CATEGORIES_TITLE_LABEL = "helpdesk.categories.title_label";
  private static final String CATEGORY_CATEGORIES = "helpdesk.main.categories";

  private static final String CATEGORY_SCHWELLWERTE = "helpdesk.main.schwellwerte";
  public static final String PROP_GROUP_AUTO_ESCALATION = "helpdesk.tickets.autoesca";
  public static final String PROP_GROUP_DEADLINE = "helpdesk.tickets.deadline";

  private static final String CATEGORY_CLASSES = "helpdesk.main.userclasses";
  private static final String PROP_GROUP_CLASSES = "helpdesk.main.userclasses.main";
  private static final String PROP_GROUP_CLASSES_TITLE_LABEL = "helpdesk.userclasses.title_label";

  /**
   * Handed to the location, user class and priority list properties, and used by
   * getDeletedStatuses for its query.
   */
  private final ConnectionFactory connectionFactory; //for DB access

  private static ConfigValue<Integer> DEFAULT_PRIO_SELECTION = new ConfigValue<>(HDConfigKeys.DEFAULT_PRIO_SELECTION);

  /**
   * Status ids that getActionsWithCustomNonDeletedEndStatusBetweenOrIncludingCurrentValue removes
   * from the escalation warning action choices, even when they fall inside the range it searches.
   */
  private static final Set<Integer> STATUSES_TO_NOT_AUTO_SET_FOR_ESCALATION = new HashSet<>(Arrays.asList(101,
                                                                                                          102,
                                                                                                          109,
                                                                                                          211,
                                                                                                          260,
                                                                                                          293
  ));

  /**
   * @param connectionFactory the factory for database connections
   */
  public HDConfigStructureProviderTicketValues( ConnectionFactory connectionFactory )
  {
    this.connectionFactory = connectionFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Permission[] getRequiredPermissions()
  {
    // Both permissions are returned together for every group this provider contributes.
    return new Permission[]{Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION};
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings )
  {

    // A single group with order 125; its key is also the translation key for its title.
    groups.add( new ConfigGroup( 125, GROUP_VALUES, translate(settings, GROUP_VALUES) ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced, ConfigStructureSettings settings )
  {
    switch( groupKey )
    {
      case GROUP_VALUES:
        // The counter gives the categories consecutive orders: locations 131, user classes 132,
        // priorities 133, CATEGORY_SCHWELLWERTE 134, categories 135, and classifications 136,
        // where the last line uses i without incrementing it.
        int i = 0;
        categories.add( new ConfigCategory( 131 + (i++), CATEGORY_LOCATIONS, translate(settings, "Locations"), "ticket.values.locations" ) );
        categories.add( new ConfigCategory( 131 + (i++), CATEGORY_CLASSES, translate(settings, "UserClasses"), "ticket.values.userclasses" ) );
        categories.add( new ConfigCategory( 131 + (i++), CATEGORY_PRIORITIES, translate(settings, "Priorities"), "ticket.values.priorities" ) );
        categories.add( new ConfigCategory( 131 + (i++), CATEGORY_SCHWELLWERTE, translate(settings, "Schwellwerte"), "ticket.settings.schwellwerte" ) );
        categories.add( new ConfigCategory( 131 + (i++), CATEGORY_CATEGORIES, translate(settings, "Categories"), "ticket.values.categories" ) );
        categories.add( new ConfigCategory( 131 + (i), CATEGORY_CLASSIFICATIONS, translate(settings, "Classifications"), "ticket.values.classifications" ) );
        break;
    }
  }

  /**
   * Maps a category key to a bundled 48 pixel image, so keys not listed here get null, and
   * getResource also gives null when the image is missing.
   */
  @Override
  public URL getCategoryIcon(String categoryKey)
  {
    try
    {
      URL iconURL = null;
      switch( categoryKey )
      {
        case CATEGORY_LOCATIONS:
          iconURL = this.getClass().getResource( "/com/inet/helpdesk/images/config/location_48.png" );
          break;
        case CATEGORY_CLASSIFICATIONS:
          iconURL = this.getClass().getResource( "/com/inet/helpdesk/images/config/classification_48.png" );
          break;
        case CATEGORY_CATEGORIES:
          iconURL = this.getClass().getResource( "/com/inet/helpdesk/images/config/category_48.png" );
          break;
        case CATEGORY_CLASSES:
          iconURL = this.getClass().getResource( "/com/inet/helpdesk/images/config/userclass_48.png" );
          break;
        case CATEGORY_PRIORITIES:
          iconURL = this.getClass().getResource( "/com/inet/helpdesk/images/config/priority_48.png" );
          break;
        case CATEGORY_SCHWELLWERTE:
          iconURL = this.getClass().getResource( "/com/inet/helpdesk/images/config/threshold_48.png" );
          break;
      }
      return iconURL;
    }
    catch( Exception e )
    {
      // A failure while resolving the resource gives null, just as an unknown key does.
      return null; //Ignore missing icon
    }
  }

  /**
   * The orders put the title label group (121) above the list group (123), with any extra group at
   * 125 or 126 below the list.
   */
  @Override
  public void addPropertyGroupsTo(Set<ConfigPropertyGroup> configPropertyGroups, String categoryKey, boolean advanced, ConfigStructureSettings settings)
  {
    switch(categoryKey) {
      case CATEGORY_LOCATIONS:
        configPropertyGroups.add(new ConfigPropertyGroup(123, PROP_GROUP_LOCATIONS));
        configPropertyGroups.add(new ConfigPropertyGroup(125, PROP_GROUP_LOCATIONS_DEACTIVATED, translate(settings, PROP_GROUP_LOCATIONS_DEACTIVATED)));
        break;
      case CATEGORY_CLASSIFICATIONS:
        configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_CLASSIFICATIONS_TITLE_LABEL ) );
        configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_CLASSIFICATIONS ) );
        break;
      case CATEGORY_CATEGORIES:
        configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_CATEGORIES_TITLE_LABEL ) );
        configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_CATEGORIES ) );
        break;
      case CATEGORY_CLASSES:
        configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_CLASSES_TITLE_LABEL ) );
        configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_CLASSES ) );
        break;
      case CATEGORY_PRIORITIES:
        configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_PRIORITIES_TITLE_LABEL ) );
        configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_PRIORITIES ) );
        // A single space as title gives this group a title without visible text, unlike the groups
        // above that are created without one.
        configPropertyGroups.add( new ConfigPropertyGroup( 125, PROP_GROUP_DEFAULT_VALUES_PRIORITY , " " ) );
        break;
      case CATEGORY_SCHWELLWERTE:
        configPropertyGroups.add(new ConfigPropertyGroup(125, PROP_GROUP_AUTO_ESCALATION, translate(settings, PROP_GROUP_AUTO_ESCALATION)));
        configPropertyGroups.add( new ConfigPropertyGroup( 126, PROP_GROUP_DEADLINE, translate(settings, PROP_GROUP_DEADLINE )) );
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo(Set<ConfigProperty> configProperties, String propertyGroupKey, boolean advanced, ConfigStructureSettings settings)
  {
    // Both location groups build the same properties; only the title label key and the flag passed
    // to LocationListConfigProperty depend on which group was asked for.
    switch(propertyGroupKey) {
      case PROP_GROUP_LOCATIONS_DEACTIVATED:
      case PROP_GROUP_LOCATIONS:
        addTo(configProperties, propertyGroupKey.equals(PROP_GROUP_LOCATIONS_DEACTIVATED) ? "helpdesk.locations.deactivates.title_label" : "locations.title_label", "Label", settings);
        configProperties.add(new LocationListConfigProperty(configProperties, settings, t -> translate(settings, t), connectionFactory, propertyGroupKey.equals(PROP_GROUP_LOCATIONS_DEACTIVATED)));
        break;
      case PROP_GROUP_CLASSES_TITLE_LABEL:
        addTo(configProperties, "classes.title_label", "Label", settings);
        break;
      case PROP_GROUP_CLASSES:
        configProperties.add(new UserClassesListConfigProperty(settings, t -> translate(settings, t), connectionFactory));
        break;
      case PROP_GROUP_CLASSIFICATIONS:
        configProperties.add(new ClassificationListConfigProperty(settings, t -> translate(settings, t)));
        // A link property whose target is the ticket field settings dialog, built by
        // getTicketFieldSettingsURL.
        configProperties.add(new ConfigProperty(5047, "class.instructions1", "Link", translate(settings, "prioLabel"), getTicketFieldSettingsURL(), null, translate( settings,  "class.instructions1" )));
        break;
      case PROP_GROUP_CLASSIFICATIONS_TITLE_LABEL:
        addTo(configProperties, "classifications.title_label", "Label", settings);
        break;
      case PROP_GROUP_PRIORITIES:
        configProperties.add(new PriorityListConfigProperty( connectionFactory, settings, t -> translate(settings, t)));
        break;
      case PROP_GROUP_CATEGORIES:
        configProperties.add(new CategoryListConfigProperty(settings, t -> translate(settings, t)));
        configProperties.add( new ConfigProperty(5047, "cat.instructions1", "Link", translate(settings, "prioLabel"),
          getTicketFieldSettingsURL(), null, translate( settings,  "cat.instructions1" )));
        // One option for each RESOURCE_TAKEOVER constant listed here; the option key is the
        // constant name, and its label is translated from the key with the prefix
        // "category.resource.takeover.".
        List<LocalizedKey> takeoverOptions = new ArrayList<>();
        takeoverOptions.add(new LocalizedKey(CategoryManager.RESOURCE_TAKEOVER.never.name(),      translate(settings, "category.resource.takeover."+CategoryManager.RESOURCE_TAKEOVER.never.name())));
        takeoverOptions.add(new LocalizedKey(CategoryManager.RESOURCE_TAKEOVER.newticketnotset.name(), translate(settings, "category.resource.takeover."+CategoryManager.RESOURCE_TAKEOVER.newticketnotset.name())));
        takeoverOptions.add(new LocalizedKey(CategoryManager.RESOURCE_TAKEOVER.ondemand.name(),    translate(settings, "category.resource.takeover."+CategoryManager.RESOURCE_TAKEOVER.ondemand.name())));
        takeoverOptions.add(new LocalizedKey(CategoryManager.RESOURCE_TAKEOVER.askifnotempty.name(), translate(settings, "category.resource.takeover."+CategoryManager.RESOURCE_TAKEOVER.askifnotempty.name())));
        takeoverOptions.add(new LocalizedKey(CategoryManager.RESOURCE_TAKEOVER.always.name(),      translate(settings, "category.resource.takeover."+CategoryManager.RESOURCE_TAKEOVER.always.name())));
        addSelectTo(configProperties, HDConfigKeys.CATEGORY_RESOURCE_TAKEOVER, settings, takeoverOptions);
        break;
      case PROP_GROUP_CATEGORIES_TITLE_LABEL:
        addTo(configProperties, "categories.title_label", "Label", settings);
        break;
      case PROP_GROUP_DEFAULT_VALUES_PRIORITY:
        // The option keys "0", "1" and "2" are the values stored for
        // HDConfigKeys.DEFAULT_PRIO_SELECTION.
        List<LocalizedKey> options = new ArrayList<>();
        options.add(new LocalizedKey("0", translate(settings, "sla.standard")));
        options.add(new LocalizedKey("1", translate(settings, "sla.location")));
        options.add(new LocalizedKey("2", translate(settings, "sla.usergroup")));
        addSelectTo(configProperties, HDConfigKeys.DEFAULT_PRIO_SELECTION, settings, options);
        configProperties.add(new ConfigProperty(5047, "prio.instructions1", "Link", translate(settings, "prioLabel"),
          getTicketFieldSettingsURL(), null, translate( settings,  "prio.instructions1" )));
        break;
      case PROP_GROUP_PRIORITIES_TITLE_LABEL:
        addTo(configProperties, "priorities.title_label", "Label", settings);
        break;
      case PROP_GROUP_AUTO_ESCALATION:
        // The escalation warning action choice is shown only in advanced mode; the two threshold
        // properties below are added in both modes.
        if( advanced )
        {
          // The stored action id is passed on so that its action stays selectable even if it has
          // been deleted.
          Integer currentValue = Integer.valueOf(settings.getValue(HDConfigKeys.ESCALATION_WARNING_ACTION));
          // Searches actions whose end status lies between 101 and 149 inclusive.
          List<LocalizedKey> escaStatuses = getActionsWithCustomNonDeletedEndStatusBetweenOrIncludingCurrentValue(
            101,
            149,
            STATUSES_TO_NOT_AUTO_SET_FOR_ESCALATION,
            currentValue
          );
          // This entry with key "-1" and an empty label is always appended, so a list of size one
          // means no matching action was found.
          escaStatuses.add(new LocalizedKey("-1", ""));

          if( escaStatuses.size() == 1 )
          {
            //If no actions are found, show a label instead of a selection
            configProperties.add(new ConfigProperty(configProperties.size() * 100, "noEscalationWarningActions", "KeyLabel", translate(settings, HDConfigKeys.ESCALATION_WARNING_ACTION.getKey()), translate( settings, "noEscalationWarningActions" ), null, null ));
          }
          else
          {
            // The current value is passed as the default, so the selection opens on the action
            // that is already configured.
            addSelectTo(configProperties, HDConfigKeys.ESCALATION_WARNING_ACTION.getKey(), String.valueOf(currentValue), "SimpleText", settings, escaStatuses);
          }
        }
        //Times in hours by default
        List<UnitConfigProperty.Unit> units = new ArrayList<>();
        // Both units belong to one list that the yellow and red thresholds share; by the comment
        // above the stored value is in hours, which is factor 1, and minutes have factor 60.
        units.add(new UnitConfigProperty.Unit(60, translate( settings,  "mail.timer.minutes" )));
        units.add(new UnitConfigProperty.Unit(1, translate( settings,  "mail.timer.hours" )));
        addUnitTo(configProperties, HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD, settings, units);
        addUnitTo(configProperties, HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD, settings, units);
        break;
      case PROP_GROUP_DEADLINE:
        //Times in hours by default
        units = new ArrayList<>();
        units.add(new UnitConfigProperty.Unit(60, translate( settings,  "mail.timer.minutes" )));
        units.add(new UnitConfigProperty.Unit(1, translate( settings,  "mail.timer.hours" )));
        addUnitTo(configProperties, HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD, settings, units);
        addUnitTo(configProperties, HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD, settings, units);
        break;
    }
  }

  /**
   * Builds an absolute link when the session store knows the root URL and falls back to a link
   * relative to the parent path when it does not.
   */
  private String getTicketFieldSettingsURL() {
    String targetURL = "configmanager/page/configuration.ticket.ticketsettings/dialog/category.fields.tickets";
    String rootURL = SessionStore.getRootURL();
    if( rootURL != null ) {
        targetURL = rootURL + targetURL;
    } else {
        targetURL = "../" + targetURL;
    }
    return targetURL;
  }

  /**
   * Keeps actions whose status id lies in [min, max] and is neither in toNotSet nor a deleted
   * status, and whose action is not deleted unless its id is currentValue; each result has the
   * action id as its key and the action's display value as its label.
   */
  private List<LocalizedKey> getActionsWithCustomNonDeletedEndStatusBetweenOrIncludingCurrentValue( int min, int max, Set<Integer> toNotSet, Integer currentValue )
  {
    // Deleted statuses are loaded once before the stream, not once per action.
    Set<Integer> deletedStatuses = getDeletedStatuses();
    return ActionManager.getInstance().getAll( false ).stream()
            .filter( action -> !toNotSet.contains( action.getStatusID() )
                    && action.getStatusID() >= min
                    && action.getStatusID() <= max
                    && ( !action.isDeleted() || action.getId() == currentValue )
                    && !deletedStatuses.contains( action.getStatusID() ) )
            .map( action -> new LocalizedKey( "" + action.getId(), action.getDisplayValue() ) )
            .collect( Collectors.toList() );
  }

  /**
   * Gathers the ids in tblStatus whose geloescht column is 1; any error is logged and the ids read
   * so far are returned, so on failure the filter that uses them removes fewer statuses, or none.
   */
  private Set<Integer> getDeletedStatuses()
  {
    Set<Integer> result = new HashSet<>();
    try(Connection con = connectionFactory.getConnection();
        PreparedStatement st = con.prepareStatement( "select Status from tblStatus where geloescht = 1" );
        ResultSet rs = st.executeQuery())
    {
      while( rs.next() )
      {
        int status = rs.getInt( 1 );
        result.add( status );
      }
    }
    catch( Throwable e )
    {
      HDLogger.error( e );
    }

    return result;
  }

  /**
   * Dispatches on the property key; a handled key returns SAVE, and a list key whose changed value
   * is null falls through to the final return of NONE, as does any unknown key.
   */
  @Override
  public ConfigStructure.SaveState save(String key, String value, @Nonnull ConfigStructureSettings settings ) {

    //locations
    if( key.equals(LocationListConfigProperty.propertyKey(false))) {
      // The changed value is the whole edited list, with one map of field values per row.
      List<Map<String, String>> changedValueRaw = settings.getChangedValue(LocationListConfigProperty.propertyKey(false), List.class);
      if( changedValueRaw != null ) {

        // Icon data is separated from the rows first, before the maps are converted into value
        // objects.
        List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData( changedValueRaw );

        //Strip hidden property from json
        for (Map<String, String> element : changedValueRaw) {
          element.remove("hide");
        }

        Json json = new Json();
        // Converting the maps to JSON and back turns them into a LocationList of LocationVO
        // objects.
        LocationList list = json.fromJson(json.toJson(changedValueRaw), LocationList.class);

        LocationManager m = LocationManager.getInstance();
        List<LocationVO> all = m.getAll(false);
        List<Integer> ids = new ArrayList<>(all.stream().map(FieldVO::getId).collect(Collectors.toList()));
        for (LocationVO c : list) {
          // Whether an entry with this id already exists decides between add and update.
          LocationVO old = m.get(c.getId());
          try {
            ids.remove((Integer) c.getId()); //This is not a double check: Casting the int to an Integer for the remove call is enough
            if (old == null) {
              m.add(c);
            } else {
              m.update(c);
            }
          }
          catch (SQLException e) {
            ids.add(c.getId());
            HDLogger.error(e);
            // The exception ends the save with a translated database error; rows handled earlier
            // in the loop have already been written.
            throw new ClientMessageException(translate(settings, "DBError"));
          }

          // Stores the icon for this location under its id.
          TicketValueIconConfigProperty.storeIcons( serializedImageData, 5, c.getId(), "" );
        }
        return ConfigStructure.SaveState.SAVE;
      }
    }
    //locations deactivated
    else if( key.equals(LocationListConfigProperty.propertyKey(true))) {
      List<Map<String, String>> changedValueRaw = settings.getChangedValue(LocationListConfigProperty.propertyKey(true), List.class);
      if( changedValueRaw != null ) {

        List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData( changedValueRaw );

        //Strip hidden property from json
        for (Map<String, String> element : changedValueRaw) {
          element.remove("hide");
          // Every row in this list is converted with geloescht set to "true", whatever the client
          // sent.
          element.put("geloescht", "true");
        }

        Json json = new Json();
        LocationList list = json.fromJson(json.toJson(changedValueRaw), LocationList.class);

        LocationManager m = LocationManager.getInstance();
        List<LocationVO> all = m.getAll(false);
        List<Integer> ids = new ArrayList<>(all.stream().map(FieldVO::getId).collect(Collectors.toList()));
        for (LocationVO c : list) {
          LocationVO old = m.get(c.getId());
          try {
            ids.remove((Integer) c.getId()); //This is not a double check: Casting the int to an Integer for the remove call is enough
            if (old == null) {
              m.add(c);
            } else {
              m.update(c);
            }
          }
          catch (SQLException e) {
            ids.add(c.getId());
            HDLogger.error(e);
            throw new ClientMessageException(translate(settings, "DBError"));
          }

          TicketValueIconConfigProperty.storeIcons( serializedImageData, 5, c.getId(), "" );
        }
        return ConfigStructure.SaveState.SAVE;
      }
    }
    //user classes
    else if( key.equals("UserClasses")) {
      // User class rows are read field by field instead of through a JSON conversion, and carry no
      // icons.
      List<Map<String, String>> changedValueRaw = settings.getChangedValue("UserClasses", List.class);
      {
        if( changedValueRaw != null ) {
          UserClassManager m = UserClassManager.getInstance();
          List<UserClassVO> all = m.getAll(false);
          List<Integer> ids = new ArrayList<>(all.stream().map(FieldVO::getId).collect(Collectors.toList()));
          for( Map<String, String> team : changedValueRaw ) {
            // id, DefaultPrio and DefaultResource must be numeric strings; a missing or
            // non-numeric value throws NumberFormatException and stops the save.
            int id = Integer.valueOf(team.get("id"));
            int prio = Integer.valueOf(team.get("DefaultPrio"));
            int res = Integer.valueOf(team.get("DefaultResource"));
            String supervisors = team.get("Supervisors");
            // Supervisors arrives as a JSON string and is parsed into a TargetValue, which
            // updateSupervisors uses after the class is written.
            TargetValue users = new Json().fromJson( supervisors, TargetValue.class );
            UserClassVO old = m.get(id);
            // A submitted class is always written with the deleted flag false, so saving a row
            // makes it active.
            UserClassVO newVO = new UserClassVO(id, team.get("ClassName"), prio, res, false);
            try {
              if( old == null ) {
                // For a new class, the id returned by add replaces the submitted one, so the
                // removal from ids and the supervisor update below use the stored id.
                id = m.add(newVO);
              } else {
                m.update(newVO);
              }
              ids.remove((Integer) id); //This is not a double check: Casting the int to an Integer for the remove call is enough
              UserClassesListConfigProperty.updateSupervisors(id, users);
            }
            catch (SQLException e) {
              HDLogger.error(e);
              throw new ClientMessageException(translate(settings, "DBError"));
            }
          }
          //Mark removed elements as deleted
          ids.forEach( i -> {
            try {
              UserClassVO userClass = m.get( i );
              m.update( new UserClassVO( userClass.getId(), userClass.getDisplayValue(), userClass.getSLAID(),
                userClass.getDefaultAuthorisationResource(), true ) );
            }
            catch (SQLException e) {
              HDLogger.error(e);
              throw new ClientMessageException(translate(settings, "DBError"));
            }
          } );
          return ConfigStructure.SaveState.SAVE;
        }
      }
    }
    //classifications
    else if( key.equals("Classifications")) {
      // Classifications follow the location pattern, and also store icon paths and mark missing
      // entries as deleted.
      List<Map<String, String>> changedValueRaw = settings.getChangedValue("Classifications", List.class);
      if( changedValueRaw != null ) {

        List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData(changedValueRaw);

        //Strip hidden property from json
        for (Map<String, String> element : changedValueRaw) {
          element.remove("hide");
        }


        Json json = new Json();
        ClassificationList list = json.fromJson(json.toJson(changedValueRaw), ClassificationList.class);

        ClassificationManager m = ClassificationManager.getInstance();
        List<ClassificationVO> all = m.getAll(false);
        List<Integer> ids = new ArrayList<>(all.stream().map(FieldVO::getId).collect(Collectors.toList()));
        for (ClassificationVO c : list) {
          ClassificationVO old = m.get(c.getId());
          try {
            ids.remove((Integer) c.getId()); //This is not a double check: Casting the int to an Integer for the remove call is enough
            if (old == null) {
              m.add(c);
            } else {
              m.update(c);
            }
            // storeIcons runs after the add or update; a non-null relative path means an icon was
            // stored, and the entry is then written again with that path and its own deleted flag.
            String relativePath = TicketValueIconConfigProperty.storeIcons(serializedImageData, 3, c.getId(), c.getImageName());
            if( relativePath != null ) {
              m.update(new ClassificationVO(c.getId(), c.getDisplayValue(), c.getInfo(), relativePath, c.isDeleted()));
            }
          }
          catch (SQLException e) {
            ids.add(c.getId());
            HDLogger.error(e);
            throw new ClientMessageException(translate(settings, "DBError"));
          }
        }
        //Mark removed elements as deleted
        ids.forEach(i -> {
          try {
            ClassificationVO classification = m.get(i);
            m.update(new ClassificationVO(classification.getId(), classification.getDisplayValue(), classification.getInfo(), classification.getImageName(), true));
            TicketValueIconConfigProperty.removeStoredIconsForEntry(3, i);
          } catch (SQLException e) {
            HDLogger.error(e);
            throw new ClientMessageException(translate(settings, "DBError"));
          }
        });
        return ConfigStructure.SaveState.SAVE;
      }
    }
    //categories
    else if( key.equals("Categories")) {

      // Categories are read from the value argument, not from the changed value; a null parse
      // gives an empty list, and createProposedCategoryHierarchy then marks every persisted
      // category except the root as deleted.
      List<Map<String, String>> cats = new Json().fromJson( value, List.class);
      if( cats == null ) {
        cats = new ArrayList<>();
      }

      List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData(cats);

      // Convert JSON representation of the id to plain ID
      correctCategoryValuesFromClient( cats );

      CategoryManager m = CategoryManager.getInstance();
      ProposedCategoryHierarchy proposed;
      Map<Integer, Integer> persistedIds;
      try
      {
        // Building the proposed hierarchy also writes draft ids into the rows;
        // applyHierarchyChanges returns the stored id for each logical id, including the draft ids
        // of new rows.
        proposed = createProposedCategoryHierarchy(cats, m);
        persistedIds = m.applyHierarchyChanges(proposed.categories());
      }
      catch(CategoryHierarchy.ValidationException ex)
      {
        // A hierarchy violation becomes a translated client message, and nothing is stored.
        throw new ClientMessageException(translateHierarchyValidation(settings, ex));
      }
      catch(SQLException e)
      {
        HDLogger.error(e);
        throw new ClientMessageException(translate(settings, "DBError"));
      }
      // Indexes the validated categories by logical id, so new rows are found by their negative
      // draft id.
      Map<Integer, CategoryVO> finalByLogicalId = proposed.categories().stream()
        .collect(Collectors.toMap(CategoryVO::getId, category -> category));
      Set<Integer> submittedLogicalIds = new HashSet<>();
      for(Map<String, String> row : cats)
      {
        // Every row has an id at this point because createProposedCategoryHierarchy wrote draft
        // ids into these same maps.
        int logicalId = Integer.parseInt(row.get("id"));
        submittedLogicalIds.add(logicalId);
        CategoryVO category = finalByLogicalId.get(logicalId);
        Integer persistedId = persistedIds.get(logicalId);
        if(persistedId == null)
        {
          throw new IllegalStateException("Missing persisted ID for category " + logicalId);
        }
        // For a deleted row, the first entry of serializedImageData is dropped instead of stored,
        // and the icons kept for its stored id are removed.
        if(category.isDeleted())
        {
          if(!serializedImageData.isEmpty())
          {
            serializedImageData.remove(0);
          }
          TicketValueIconConfigProperty.removeStoredIconsForEntry(4, persistedId);
        }
        else
        {
          TicketValueIconConfigProperty.storeIcons(serializedImageData, 4, persistedId, "");
        }
      }

      //Check E-Mail accounts and remove deleted categories from them
      Set<Integer> ids = new HashSet<>();
      // Collects the stored ids of deleted categories with a positive logical id; categories that
      // were left out of the submitted list entirely get their icons removed here, because the row
      // loop above never saw them.
      for(CategoryVO category : proposed.categories())
      {
        if(category.getId() > 0 && category.isDeleted())
        {
          Integer persistedId = persistedIds.get(category.getId());
          ids.add(persistedId);
          if(!submittedLogicalIds.contains(category.getId()))
          {
            TicketValueIconConfigProperty.removeStoredIconsForEntry(4, persistedId);
          }
        }
      }
      // Mail accounts that point to a deleted category lose that category, and the account list is
      // saved back as JSON.
      if(!ids.isEmpty())
      {
        EmailAccountList emailAccountList = new Json().fromJson(settings.getValue(HDConfigKeys.MAIL_ACCOUNTS), EmailAccountList.class);
        emailAccountList.forEach(acc -> {
          if(acc.getCategoryId() != null && ids.contains(acc.getCategoryId())) {
            acc.setCategoryId(null);
          }
        });
        settings.save(HDConfigKeys.MAIL_ACCOUNTS, new Json().toJson(emailAccountList));
      }
      return ConfigStructure.SaveState.SAVE;
    }
    // threshold values
    else if (key.equals(HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD.getKey())
    || key.equals(HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD.getKey())
    || key.equals(HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD.getKey())
    || key.equals(HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD.getKey())) {
      // A blank threshold is saved as an empty string; any other value is formatted with at most
      // two decimals and a dot as separator, so "2.50" becomes "2.5", "3" stays "3" and "0.333"
      // becomes "0.33"; a non-numeric value throws NumberFormatException.
      if( value == null || value.trim().length() <= 0 ) {
        value = "";
      } else {
        DecimalFormat formatter = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
        value = formatter.format(Double.valueOf(value));
      }
      settings.save(key, value);
      return ConfigStructure.SaveState.SAVE;
    }
    //priorities
    else if( key.equals("Priorities")) {
      // Priorities follow the classification pattern, with client-side fields stripped first.
      List<Map<String, String>> changedValueRaw = settings.getChangedValue("Priorities", List.class);
      if( changedValueRaw != null ) {

        List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData(changedValueRaw);

        //Strip information which was only used client side
        for (Map<String, String> element : changedValueRaw) {
          // These fields exist only in the editor and are removed before conversion. Every row
          // must carry DeadLine and EskaZeit, and a blank value there becomes "0".
          element.remove("IsDefault");
          element.remove("allids");
          element.remove("hide");
          element.remove("isNewlyCreated");
          if( "".equals(element.get("DeadLine").trim() )) {
            element.put("DeadLine", "0");
          }
          if( "".equals(element.get("EskaZeit").trim() )) {
            element.put("EskaZeit", "0");
          }
        }

        Json json = new Json();
        PriorityList list = json.fromJson(json.toJson(changedValueRaw), PriorityList.class);

        PriorityManager m = PriorityManager.getInstance();
        List<PriorityVO> all = m.getAll(false);
        List<Integer> ids = new ArrayList<>(all.stream().map(FieldVO::getId).collect(Collectors.toList()));
        for (PriorityVO c : list) {
          PriorityVO old = m.get(c.getId());
          try {
            ids.remove((Integer) c.getId()); //This is not a double check: Casting the int to an Integer for the remove call is enough
            if (old == null) {
              m.add(c);
            } else {
              m.update(c);
            }
            // As with classifications, a stored icon leads to a second update that carries the
            // icon path and keeps the other values of the row.
            String relativePath = TicketValueIconConfigProperty.storeIcons(serializedImageData, 2, c.getId(), c.getImageName());
            if( relativePath != null ) {
              m.update(new PriorityVO(c.getId(), c.getDisplayValue(), c.getEscalationTimeout(), c.getDeadline(), relativePath, c.isDeleted()));
            }
          }
          catch (SQLException e) {
            HDLogger.error(e);
            throw new ClientMessageException(translate(settings, "DBError"));
          }
        }
        //Mark removed elements as deleted
        ids.forEach(i -> {
          try {
            PriorityVO p = m.get(i);
            m.update(new PriorityVO(p.getId(), p.getDisplayValue(), p.getEscalationTimeout(), p.getDeadline(), p.getImageName(), true));
            TicketValueIconConfigProperty.removeStoredIconsForEntry(2, i);
          } catch (SQLException e) {
            HDLogger.error(e);
            throw new ClientMessageException(translate(settings, "DBError"));
          }
        });
        return ConfigStructure.SaveState.SAVE;
      }
    }
    else if (key.equals(HDConfigKeys.DEFAULT_PRIO_SELECTION.getKey())) {
      // The default priority selection is written straight into the current configuration through
      // ConfigurationManager, not through settings.save.
      ConfigurationManager.getInstance().getCurrent().put(HDConfigKeys.DEFAULT_PRIO_SELECTION.getKey(), "" + value);
      return ConfigStructure.SaveState.SAVE;
    }
    // Reached for keys this provider does not handle and for list keys whose changed value was
    // null.
    return ConfigStructure.SaveState.NONE;
  }

  /**
   * Translates a list of messages with the structure for {@link #translate(ConfigStructureSettings, String, Object...)}. The first is the key and
   * following are the variables for it.
   *
   * @param settings for the structure
   * @param t the messages
   *
   * @return translation or null if no key was returned
   */
  private String translate( ConfigStructureSettings settings, String[] t ) {
    // Returns null for a null or empty array; otherwise the first element is the key and the rest
    // are arguments, so {"key", "a", "b"} translates "key" with arguments "a" and "b".
    if (t != null && t.length > 0) {
      if (t.length == 1) {
        return translate(settings, t[0]);
      } else {
        return translate(settings, t[0], Arrays.copyOfRange(t, 1, t.length));
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate(String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings settings )
  {
    // Messages are appended to the given list; which checks run depends only on the category key.
    ConfigValidator configValidator;
    // The dialog for a single location checks that its name is not empty and checks the lengths of
    // its name, comment and address.
    if (( "location.new" ).equals( categoryKey ))
    {
      configValidator = new ConfigValidator( messages, settings );

      configValidator.checkNotEmpty( "GebBezeichnung" );
      configValidator.validateStringLength( "GebBezeichnung", 0, 255 );
      configValidator.validateStringLength( "Kommentar", 0, 100 );
      configValidator.validateStringLength( "Adresse", 0, 1000 );
    }
    else if (CATEGORY_LOCATIONS.equals( categoryKey )) {
      // Flags duplicate location names; the comparison is exact and case-sensitive, and every
      // repeat of a name adds its own message.
      List<Map<String, String>> changedValueRaw = settings.getChangedValue("Locations", List.class);
      if( changedValueRaw != null ) {

        // The returned icon data is not needed here; the call only separates the icon fields from
        // the rows.
        TicketValueIconConfigProperty.getSerializedImageData(changedValueRaw);

        //Strip hidden property from json
        for (Map<String, String> element : changedValueRaw) {
          element.remove("hide");
        }

        Json json = new Json();
        LocationList list = json.fromJson(json.toJson(changedValueRaw), LocationList.class);

        Set<String> names = new HashSet<>();
        for( LocationVO locationVO : list ) {
          String name = locationVO.getDisplayValue();
          if( names.contains( name ) ) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate( settings, "nameAlreadyExists", name ), "Locations" ) );
          } else {
            names.add(name);
          }
        }
      }
    }
    //User class validation
    else if ( ( "class.new" ).equals( categoryKey ))
    {
      // The dialog for a single user class requires a name of at most 255 characters.
      configValidator = new ConfigValidator( messages, settings );

      configValidator.checkNotEmpty( "ClassName" );
      configValidator.validateStringLength( "ClassName", 0, 255 );
    }
    else if (CATEGORY_CLASSES.equals( categoryKey )) {
      // User class names are compared ignoring case, so "Sales" followed by "sales" produces a
      // duplicate message.
      List<Map<String, String>> changedValueRaw = settings.getChangedValue("UserClasses", List.class);
      if( changedValueRaw != null ) {
        Set<String> names = new HashSet<>();
        for( Map<String, String> team : changedValueRaw ) {
          String name = team.get( "ClassName" );
          if( names.stream().anyMatch( n -> n.equalsIgnoreCase( name ) ) ) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate( settings, "nameAlreadyExists", name ), "UserClasses" ) );
          } else {
            names.add( name );
          }
        }
      }
    }
    //Classifications validation
    else if (CATEGORY_CLASSIFICATIONS.equals( categoryKey )) {
      // Classifications are checked for exact duplicate names, the same way as locations.
      List<Map<String, String>> changedValueRaw = settings.getChangedValue("Classifications", List.class);
      if( changedValueRaw != null ) {

        TicketValueIconConfigProperty.getSerializedImageData(changedValueRaw);

        //Strip hidden property from json
        for (Map<String, String> element : changedValueRaw) {
          element.remove("hide");
        }

        Json json = new Json();
        ClassificationList list = json.fromJson(json.toJson(changedValueRaw), ClassificationList.class);

        Set<String> names = new HashSet<>();
        for( ClassificationVO classificationVO : list ) {
          String name = classificationVO.getDisplayValue();
          if( names.contains( name ) ) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate( settings, "nameAlreadyExists", name ), "Classifications" ) );
          } else {
            names.add(name);
          }
        }
      }
    }
    else if( ( "classification.new" ).equals( categoryKey )) {
      // The classification dialog checks its name only when the id is not "0"; a name must be
      // present and at most 50 characters long.
      if (!"0".equals(settings.getValue("id"))) {
        ConfigValidator validator = new ConfigValidator(messages, settings);
        validator.checkNotEmpty("KlassenName");
        validator.validateStringLength("KlassenName", 0, 50);
      }
    }
    //threshold values
    else if( CATEGORY_SCHWELLWERTE.equals( categoryKey )) {
      // Each pair of thresholds is checked only when one of the two is nonzero; red must then lie
      // between 0.25 and 1000 hours, and yellow between red plus 0.25 and 1000, so red 2 requires
      // yellow of at least 2.25.
      ConfigValidator validator = new ConfigValidator( messages, settings );
      if( thresholdValue(settings.getValue(HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD)) != 0
        || thresholdValue(settings.getValue(HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD)) != 0) {
        validator.validateUnitNumberRange(HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD.getKey(), settings.getValue(HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD), 0.25, 1000, "h");
        double minForYellowDeadline = thresholdValue(settings.getValue(HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD)) + 0.25;
        validator.validateUnitNumberRange(HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD.getKey(), settings.getValue(HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD), minForYellowDeadline, 1000, "h");
      }
      if( thresholdValue(settings.getValue(HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD)) != 0
          || thresholdValue(settings.getValue(HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD)) != 0 ) {
        validator.validateUnitNumberRange(HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD.getKey(), settings.getValue(HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD), 0.25, 1000, "h");
        double minForYellowEscalation = thresholdValue(settings.getValue(HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD)) + 0.25;
        validator.validateUnitNumberRange(HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD.getKey(), settings.getValue(HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD), minForYellowEscalation, 1000, "h");
      }
    }
    //Category validation
    else if( ( "category.new" ).equals( categoryKey )) {
      ConfigValidator validator = new ConfigValidator(messages, settings);
      // The name is normalized the same way it will be stored; an empty result or one longer than
      // 49 characters gets the invalid-name message.
      String chosenName = CategoryName.normalizeForStorage(getChangedOrCurrentValue( settings, "Betreff"));
      if (chosenName.isEmpty())
      {
        messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "category.error.invalidName"),
          "Betreff"));
      }
      else  if( chosenName.length() > 49 ) {
        messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "category.error.invalidName"),
        "Betreff"));
      }
      // The sender address and the duplicate name check run only when the list has no messages
      // yet.
      if( messages.size() == 0 ) {
        String absender = settings.getValue("absender");
        if (absender != null && !absender.trim().isEmpty()) {
          validator.validateEmail(absender, "absender");
        }
        // Looks for another active category with an equivalent name under the same parent.
        if (categoryNameAlreadyExists(settings, chosenName))
        {
          messages.add(
            new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "categoryNameAlreadyExists", chosenName), "Name"));
        }
      }
    }
    //Priority validation
    else if( ( "priority.new" ).equals( categoryKey ) ) {
      // The priority dialog requires a name of at most 50 characters and an id; DeadLine and
      // EskaZeit are range-checked only when checkNotEmpty reports them as present.
      ConfigValidator validator = new ConfigValidator(messages, settings);
      validator.checkNotEmpty("PriBezeichnung");
      validator.validateStringLength("PriBezeichnung", 0, 50);
      validator.checkNotEmpty("id");
      if( validator.checkNotEmpty("DeadLine")) {
        validator.validateUnitNumberRange("DeadLine", settings.getValue("DeadLine"), 0.0, 20000.0, "h");
      }
      if( validator.checkNotEmpty("EskaZeit")) {
        validator.validateUnitNumberRange("EskaZeit", settings.getValue("EskaZeit"), 0.0, 20000.0, "h");
      }
      // A newly created priority must have an id between 0 and 1000000 that is not in allids, the
      // list of ids the editor already holds.
      if( "true".equals(settings.getValue("isNewlyCreated"))) {
        // Check if already used as ID
        String id = settings.getChangedValue("id");

        validator.validateNumberRange("id", id, 0, 1000000);

        //Check if ID is also not used by other elements

        String allidsJson = settings.getValue("allids");
        List<String> allids = new Json().fromJson(allidsJson, List.class);
        Set<Integer> idSet = allids.stream().map(s -> Integer.valueOf(s)).collect(Collectors.toSet());

        if (id != null && !id.trim().isEmpty()) {
          try {
            int idInt = Integer.parseInt(id);
            if( idSet.contains( idInt) ) {
              messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate( settings, "priorityIDAlreadyExists" ), "id" ));
            }
          } catch (NumberFormatException ignore) {
            //The number format is already checked above
          }
        }
      }
    }
    else if ( CATEGORY_CATEGORIES.equals( categoryKey ) )
    {
      // Checks the edited category list: the hierarchy, categories that mail accounts use and are
      // about to be removed, and whether any category remains visible to end users.
      List<Map<String, String>> cats = settings.getChangedValue( "Categories", List.class);
      if (cats != null)
      {
        // A JSON round trip gives a deep copy, so normalizing it leaves the maps held by settings
        // unchanged.
        List<Map<String, String>> validationCats = new Json().fromJson(new Json().toJson(cats), List.class);
        // Convert JSON representation of the id to plain ID
        correctCategoryValuesFromClient(validationCats);

        try
        {
          // Another copy is needed because createProposedCategoryHierarchy assigns draft ids and
          // removes "deactivated", while validationCats must keep "deactivated" for the loop
          // below.
          List<Map<String, String>> hierarchyCats = new Json().fromJson(new Json().toJson(validationCats), List.class);
          createProposedCategoryHierarchy(hierarchyCats, CategoryManager.getInstance());
        }
        catch(CategoryHierarchy.ValidationException ex)
        {
          messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translateHierarchyValidation(settings, ex), "Categories"));
          return;
        }

        // Records the deactivated flag of each row that has an id and removes it before the
        // CategoryList conversion; rows without id are not recorded, so they count as active.
        Map<String, Boolean> idToDeactivated = new HashMap<>();
        for(Map<String, String> row : validationCats)
        {
          String id = row.get("id");
          if(id != null && row.containsKey("deactivated"))
          {
            idToDeactivated.put(id, isCategoryDeactivated(row));
            row.remove("deactivated");
          }
        }
        // Convert json to category list
        CategoryList list = new Json().fromJson(new Json().toJson(validationCats), CategoryList.class);

        // Get all ids that are removed
        CategoryManager m = CategoryManager.getInstance();
        List<CategoryVO> all = m.getAll( false );
        List<Integer> ids = new ArrayList<>(all.stream().map( FieldVO::getId).collect( Collectors.toList()));
        // Afterwards ids holds the persisted categories that are either missing from the list or
        // submitted as deactivated.
        for( CategoryVO c : list ) {
          int originalID = c.getId();
          if(!idToDeactivated.getOrDefault("" + originalID, Boolean.FALSE))
          {
            ids.remove( Integer.valueOf( originalID ) );
          }
        }

        //Check E-Mail accounts and ask if categories that are configured as email account categories will be deleted
        if( !ids.isEmpty() ) {
          EmailAccountList emailAccountList = new Json().fromJson( settings.getValue(HDConfigKeys.MAIL_ACCOUNTS), EmailAccountList.class);
          StringBuilder accountNames = new StringBuilder();
          // Categories that are already deleted are skipped; for the others, the names of the mail
          // accounts that point to them are gathered as a comma-separated list.
          ids.forEach( i -> {
            CategoryVO categoryVO = m.get(i);
            if ( categoryVO.isDeleted() ) {
              return;
            }
            emailAccountList.forEach( acc -> {
              if(acc.getCategoryId() != null && acc.getCategoryId().intValue() == i.intValue()) {
                if( accountNames.length() == 0) {
                  accountNames.append( acc.getAccount() );
                } else {
                  accountNames.append( ", " ).append( acc.getAccount() );
                }
              }
            });
          });
          // A Confirmation message lets the user go on, while the save then clears these
          // categories from the accounts.
          if( accountNames.length() > 0) {
            StringBuilder confirmation = new StringBuilder();
            confirmation.append(translate(settings, "categoryDeleteWillRemoveFromMailAccount", accountNames.toString()));
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Confirmation, confirmation.toString(), "Categories" ) );
          }
        }

        // When end users can see the category field, at least one active category must not be
        // effectively hidden; a parent is looked up in the submitted list, and allMatch on an
        // empty stream is true, so a list without active categories also gets this error.
        MandatoryFieldVO.MandatoryType catEnduserEditabilityType = Tickets.FIELD_CATEGORY_ID.getEnduserEditability();
        if( catEnduserEditabilityType != MandatoryFieldVO.MandatoryType.HIDDEN ) {
          if (list.stream()
                  .filter(vo -> !idToDeactivated.getOrDefault("" + vo.getId(), Boolean.FALSE))
                  .allMatch(vo -> vo.isEffectivelyHidden(e -> list.stream().filter(c -> c.getId() == e.getParentCategoryID()).findFirst().orElse(null)))) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, translate(settings, "category.error.allhiddenforEndusers"), "Categories"));
          }
        }
      }
    }
  }

  /**
   * Returns true when an active category under the same parent has an equivalent name; a missing
   * category list, a null name or a proposed deactivated state all give false.
   */
  private boolean categoryNameAlreadyExists(ConfigStructureSettings settings, String chosenName)
  {
    List<Map<String, String>> categories = settings.getValue("Categories", List.class);
    if( categories != null ) {
      if( chosenName == null ) {
        return false;
      }

      // The parent is normalized so that null, blank and the JSON key form compare as the same
      // plain id.
      String parentId = normalizeCategoryParentId(getChangedOrCurrentValue( settings, "ParentID"));

      //Check if the selected name is a name of another category at the same level
      String currentId = getChangedOrCurrentValue(settings, "id");
      String proposedDeactivated = getChangedOrCurrentValue(settings, "deactivated");
      if(Boolean.parseBoolean(proposedDeactivated))
      {
        return false;
      }
      boolean matchingDraftWithoutId = false;
      for( Map<String, String> category : categories ) {
        if( category == null)  {
          continue;
        }

        String categoryId = category.get( "id" );
        // The category being edited is skipped by its id, and deactivated categories never
        // conflict.
        if( (currentId != null && !currentId.isBlank() && currentId.equals( categoryId ))
        || isCategoryDeactivated(category) )
        {
          continue;
        }

        if(!parentId.equals(normalizeCategoryParentId(category.get("ParentID"))))
        {
          continue;
        }
        String categoryName = category.get("Betreff");
        if(categoryName != null && CategoryName.equivalent(chosenName, categoryName))
        {
          // When editing a category that has an id, any match is a conflict. Without an id, the
          // first matching draft with a negative id is taken as the entry itself, so a second
          // match is still reported.
          if(currentId != null && !currentId.isBlank())
          {
            return true;
          }
          if(categoryId != null && categoryId.startsWith("-") && !matchingDraftWithoutId)
          {
            //Tolerate the first matching unsaved entry
            matchingDraftWithoutId = true;
            continue;
          }
          return true;
        }
      }

      return false;
    }

    return false;
  }

  /**
   * A blank value is 0 and any other value is parsed, so "1.5" gives 1.5.
   */
  private static double thresholdValue(String value)
  {
    // An empty field is a threshold of 0, which is off.
    return value.trim().isEmpty() ? 0 : Double.valueOf(value);
  }

  /**
   * A changed value is preferred over the current one, even when it is empty.
   */
  private static String getChangedOrCurrentValue(ConfigStructureSettings settings, String key)
  {
    String changed = settings.getChangedValue(key);
    return changed == null ? settings.getValue(key) : changed;
  }

  /**
   * Gives "0" for null or blank; a JSON object gives its "key" entry, or "0" when that is missing
   * or blank, so {"key":"7","value":"A"} gives "7"; any other value is returned unchanged.
   */
  private static String normalizeCategoryParentId(String parentValue)
  {
    if(parentValue == null || parentValue.isBlank())
    {
      return "0";
    }
    if(parentValue.startsWith("{"))
    {
      Object key = ( (Map<?, ?>)new Json().fromJson(parentValue, Map.class) ).get("key");
      return key == null || String.valueOf(key).isBlank() ? "0" : String.valueOf(key);
    }
    return parentValue;
  }

  /**
   * Tweak the JSON because the parent is stored in JSON with "key" and "value" fields
   * @param cats to be corrected. Maps will be changed.
   */
  private void correctCategoryValuesFromClient(List<Map<String, String>> cats) {
    // The name is normalized first, while the id is still as the client sent it, because
    // normalizeTouchedCategoryName uses that id.
    for( Map<String, String> catMap : cats ) {
      normalizeTouchedCategoryName(catMap);
      // A blank id is a new row, the same as a row without id
      if( catMap.get("id") != null && catMap.get("id").isBlank() ) {
        catMap.remove("id");
      }
      String parentID = catMap.get("ParentID");
      if( parentID != null && parentID.startsWith("{")) {
        // When the JSON object has no "key", ParentID becomes null here, and the next step turns
        // it into "0".
        catMap.put( "ParentID", (String)((Map)new Json().fromJson(parentID, Map.class)).get("key"));
      }
      if( catMap.get("ParentID") == null || "".equals(catMap.get("ParentID"))) {
        catMap.put("ParentID", "0");
      }
      // A blank ResID becomes "0"; a ResID in the JSON key form is unwrapped further down, after
      // the display fields are removed.
      String resID = catMap.get("ResID");
      if( resID == null || resID.isBlank() ) {
        catMap.put( "ResID", "0" );
        resID = "0";
      }
      catMap.remove("DisplayResID");
      catMap.remove("DisplayUserInVis");
      catMap.remove("InheritUserInVis");

      // Remove other artificial values
      catMap.remove("path");
      catMap.remove("level");
      catMap.remove("allcats");
      catMap.remove("hide");
      catMap.remove("directToggle");
      if( resID != null && resID.startsWith("{")) {
        catMap.put( "ResID", (String)((Map)new Json().fromJson(resID, Map.class)).get("key"));
      }
      // Remove values that are stored only on client side
      catMap.remove("isNewlyCreated");
      catMap.remove("inheritedResource");
    }
    //Separate the icon data from the entries
    TicketValueIconConfigProperty.getSerializedImageData( cats );
  }

  /**
   * New rows (no id, a blank id or a negative draft id) always get their name normalized. An
   * existing row is normalized only if it is not stored, is being reactivated or has a different
   * name, so an unchanged stored name is kept exactly as stored. An id that does not parse counts
   * as new.
   */
  private void normalizeTouchedCategoryName(Map<String, String> catMap)
  {
    String rawName = catMap.get("Betreff");
    String idValue = catMap.get("id");
    boolean newCategory = idValue == null || idValue.isBlank() || idValue.startsWith("-");
    if(newCategory)
    {
      catMap.put("Betreff", CategoryName.normalizeForStorage(rawName));
      return;
    }
    try
    {
      CategoryVO persisted = CategoryManager.getInstance().get(Integer.parseInt(idValue));
      boolean activationChanged = persisted != null && persisted.isDeleted() && !isCategoryDeactivated(catMap);
      if(persisted == null || activationChanged || !Objects.equals(persisted.getDisplayValue(), rawName))
      {
        catMap.put("Betreff", CategoryName.normalizeForStorage(rawName));
      }
    }
    catch(NumberFormatException ex)
    {
      catMap.put("Betreff", CategoryName.normalizeForStorage(rawName));
    }
  }

  /**
   * A missing key counts as active; Boolean.parseBoolean accepts "true" in any case and treats
   * everything else as false.
   */
  private boolean isCategoryDeactivated(Map<String, String> catMap)
  {
    return Boolean.parseBoolean(catMap.getOrDefault("deactivated", "false"));
  }

  /**
   * Builds the complete proposed set: the root category (id 0) if it exists, each submitted row
   * with its deleted state, and every other persisted category marked as deleted; validateAndOrder
   * then checks and orders that set against the persisted one.
   */
  private ProposedCategoryHierarchy createProposedCategoryHierarchy(List<Map<String, String>> categoryRows, CategoryManager manager)
  {
    List<CategoryVO> persisted = manager.getAll(false);
    List<CategoryVO> proposed = new ArrayList<>();
    CategoryVO root = manager.get(0);
    if(root != null)
    {
      proposed.add(root);
    }
    Set<Integer> submittedIds = new HashSet<>();
    int draftId = 0;
    for(Map<String, String> row : categoryRows)
    {
      // a new row without id gets its own draft id (-1, -2, ...), by which the save finds its stored id
      if(row.get("id") == null)
      {
        row.put("id", String.valueOf(--draftId));
      }
      String idValue = row.get("id");
      boolean hasDeactivatedValue = row.containsKey("deactivated");
      boolean deactivated = isCategoryDeactivated(row);
      // The flag is taken out of the row before the JSON conversion and applied through
      // withCategoryDeletionState.
      row.remove("deactivated");
      CategoryVO category = new Json().fromJson(new Json().toJson(row), CategoryVO.class);
      CategoryVO old = manager.get(category.getId());
      // A row without a deactivated key keeps the stored deleted state of its category; only new
      // rows default to active.
      if(!hasDeactivatedValue && old != null)
      {
        deactivated = old.isDeleted();
      }
      proposed.add(withCategoryDeletionState(category, deactivated));
      if(idValue != null)
      {
        submittedIds.add(Integer.valueOf(idValue));
      }
    }
    for(CategoryVO category : persisted)
    {
      // Persisted categories left out of the submission are proposed as deleted, except the root.
      if(category.getId() != 0 && !submittedIds.contains(category.getId()))
      {
        proposed.add(withCategoryDeletionState(category, true));
      }
    }
    return new ProposedCategoryHierarchy(CategoryHierarchy.validateAndOrder(proposed, persisted));
  }

  /**
   * Turns each hierarchy violation into a translated message, with category paths as arguments
   * where the exception has them; unlisted violations get a generic message.
   */
  private String translateHierarchyValidation(ConfigStructureSettings settings, CategoryHierarchy.ValidationException exception)
  {
    switch(exception.getViolation())
    {
      case CYCLE:
        return translate(settings, "category.error.cycle");
      case INACTIVE_PARENT:
        return translate(settings, "category.error.inactiveParent", exception.getCategoryPath(), exception.getParentPath());
      case INACTIVE_CATEGORY_CHANGED:
        return translate(settings, "category.error.inactiveCategory", exception.getCategoryPath());
      case DUPLICATE_SIBLING_NAME:
        if(exception.getConflictingCategoryPath() != null)
        {
          return translate(settings, "categoryNameAlreadyExistsWithConflict", exception.getCategoryPath(),
            exception.getConflictingCategoryPath());
        }
        return translate(settings, "categoryNameAlreadyExists", exception.getCategoryPath());
      case INVALID_NAME:
        return translate(settings, "category.error.invalidName");
      case UNKNOWN_PARENT:
        return translate(settings, "category.error.unknownParent");
      default:
        return translate(settings, "category.error.invalidHierarchy");
    }
  }

  /**
   * Holds the validated, ordered list so that save can use it both for applying changes and for
   * matching rows to stored ids.
   */
  private record ProposedCategoryHierarchy(List<CategoryVO> categories)
  {
  }

  /**
   * Copies a category with every field kept except the deleted flag.
   */
  private static CategoryVO withCategoryDeletionState(CategoryVO category, boolean deleted)
  {
    return new CategoryVO(category.getId(), category.getDisplayValue(), category.getParentCategoryID(),
      category.getResourceID(), category.isHidden(), deleted, category.getAbsender());
  }

  /**
   * Offers parent and resource choices for the category editor; other keys go to the superclass.
   */
  @Override
  public @Nullable List<LocalizedKey> getSelectValues(@Nonnull String key, String filter, ConfigStructureSettings settings )
  {
    if( "ParentID".equals( key ) ) {
      // Without a category list there is no parent choice at all, not even the no-parent option.
      String categoriesJson = settings.getValue("Categories");
      if( categoriesJson == null) {
        return new ArrayList<>();
      }
      List<Map<String, String>> categories = new Json().fromJson(categoriesJson, List.class);
      String currentID = getChangedOrCurrentValue(settings, "id");
      String myID = currentID == null ? "" : currentID;
      Set<String> idsWithMeAsAncestor = new HashSet<>();
      if(!myID.isBlank())
      {
        // The descendants are computed on a normalized copy that has no deactivated flags and no
        // rows without id, so the category cannot become a child of itself or of one of its own
        // descendants.
        List<Map<String, String>> normalizedCategories = new Json().fromJson( new Json().toJson(categories), List.class);
        correctCategoryValuesFromClient(normalizedCategories);
        normalizedCategories.forEach(category -> category.remove("deactivated"));
        normalizedCategories.removeIf(category -> {
          String id = category.get("id");
          return id == null || id.isBlank();
        });
        CategoryList hierarchy = new Json().fromJson(new Json().toJson(normalizedCategories), CategoryList.class);
        CategoryHierarchy.getDescendantIds(hierarchy, Integer.parseInt(myID)).stream()
          .map(String::valueOf).forEach(idsWithMeAsAncestor::add);
      }
      // Remove myself or all categories which are children of this category
      List<LocalizedKey> result = categories.stream()
        .filter(v -> !Boolean.parseBoolean(v.getOrDefault("deactivated", "false")))
        .filter(v -> !"0".equals(v.get("id")))
        .map(v ->
          {
            String id = v.get("id");
            if (id == null)
              id = "";
            String path = v.get("path");
            if (path == null)
              path = "";

            return new LocalizedKey(id, path);
          }
        )
        .filter(option -> {
          // check if not empty
          if(option.getKey().isBlank()) return false;
          if(option.getDisplayName().isBlank()) return false;
          return true;
        }).sorted((o1, o2) -> o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName()))
        .filter(l -> !l.getKey().equals( myID ) &&
          !idsWithMeAsAncestor.contains( l.getKey() ) &&
          (filter.trim().isEmpty() || l.getDisplayName().toLowerCase().contains(filter.toLowerCase())))
        .collect(Collectors.toList());
      String noParent = translate(settings, "category.noParent");
      // The no-parent option with key "0" goes first when the filter is blank or matches its
      // label.
      if(filter.trim().isEmpty() || noParent.toLowerCase().contains(filter.toLowerCase()))
      {
        result.add(0, new LocalizedKey("0", noParent));
      }
      return result;
    }
    else if( "ResID".equals( key ) ) {
      // Resources are filtered by a case-insensitive substring match and sorted by name ignoring
      // case, here without the blank-filter shortcut.
      List<LocalizedKey> result = LocalizedKeyListFactory.getResources(false);
      result = result.stream().filter( k -> k.getDisplayName().toLowerCase().contains(filter.toLowerCase()) )
        .sorted((o1, o2) -> o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName()))
        .map( oldLocKey ->
        {
          if (oldLocKey instanceof LocalizedKeyWithIcon)
          {
            boolean requestUnderConfigPath = false;
            HttpServletRequest request = SessionStore.getHttpServletRequest();
            if (request != null)
            {
              String uri = request.getRequestURI();
              String contextPath = request.getContextPath();
              // The context path is removed first, so with a context of "/hd" the URI
              // "/hd/configmanager/x" becomes "/configmanager/x", counts as under the
              // configuration path, and gets "../" before its icon path.
              if (uri != null && contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath))
                uri = uri.substring(contextPath.length());
              requestUnderConfigPath = uri != null && (uri.equals("/configmanager") || uri.startsWith("/configmanager/"));
            }

            String iconPath = ((LocalizedKeyWithIcon)oldLocKey).getIconPath();

            // An empty icon path stays empty, and all other options pass through unchanged.
            return new LocalizedKeyWithIcon(oldLocKey.getKey(), oldLocKey.getDisplayName(),
                StringFunctions.isEmpty(iconPath) ? "" : requestUnderConfigPath ? "../" + iconPath : iconPath);
          }
          return oldLocKey;
        }).collect( Collectors.toList() );
      // The inherit-from-parent option with key "0" is always put first, whatever the filter.
      result.add(0, new LocalizedKey("0", translate(settings, "category.inheritFromParent")));
      return result;
    }

    return super.getSelectValues( key, filter, settings );
  }

}
