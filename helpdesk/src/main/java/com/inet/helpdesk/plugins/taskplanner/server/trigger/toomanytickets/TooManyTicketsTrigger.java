/*
 * Runs a task planner action when the count of tickets matching one or two configured filter
 * conditions goes above a limit. Each ticket event schedules one delayed evaluation on a timer
 * thread, and events that arrive while it is pending are covered by that run. The evaluation runs
 * as the task owner. setOfTicketsIn builds one ticket search per condition, and isTooManyTickets
 * combines the two result sets by AND or OR and compares the size with howMany. A flag in the task
 * execution's state properties makes the action fire only on the change into the too-many state,
 * and the flag is reset once the count drops back; activate must run before events are handled.
 */
package com.inet.helpdesk.plugins.taskplanner.server.trigger.toomanytickets;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener;
import com.inet.helpdesk.plugins.taskplanner.server.TicketChannelFilterSupport;
import com.inet.helpdesk.plugins.taskplanner.server.TicketFilterChecker;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * Serves both as the task planner trigger, through activate and deactivate, and as the ticket
 * event listener it registers for itself; each instance holds the settings of one trigger of one
 * task.
 */
public class TooManyTicketsTrigger implements Trigger, TicketEventListener {

  /**
   * Key suffix for the category id; the first condition reads it with an empty prefix and the
   * second with "Second." in front.
   */
  public static final String                         PROPERTY_CATEGORY               = "Category";

  /**
   * Key for the resource id; if the same key with ".noNoneEntry" appended is present, that key is
   * read instead.
   */
  public static final String                         PROPERTY_RESOURCE               = "Resource";

  public static final String                         PROPERTY_RESOURCE_DISPLAY       = "TooManyTicketsResource.display";

  public static final String                         PROPERTY_CATEGORY_DISPLAY       = "Category.display";

  /**
   * Flag to indicate that this trigger has already triggered last time.
   */
  public static final String                         ALREADY_TRIGGERED               = "alreadytriggered";

  /**
   * Set in activate; the delayed evaluation opens a user scope for this account, so the current
   * user seen in setOfTicketsIn is the task owner.
   */
  private GUID                                       taskOwner;

  /**
   * Non-null only while active. It is volatile because the timer thread reads it and compares it
   * by identity with the action captured at scheduling.
   */
  private volatile Trigger.TriggerAction             triggerAction;

  /**
   * Id of this trigger; together with guid it forms the state key of the already-triggered flag,
   * so each trigger of a task keeps its own flag.
   */
  private final GUID                                 triggerGuid;

  /**
   * Id of the task, used to look up the task execution that stores the flag.
   */
  private GUID                                       guid;

  /**
   * The count must exceed this limit, not just reach it: with 5, six matching tickets fire the
   * trigger. A missing property gives Integer.MAX_VALUE, which no set size can exceed.
   */
  private final int                                  howMany;

  private final TooManyTicketsConditionProps         firstProps;

  /**
   * "SecondFilterAnd" or "SecondFilterOr" brings in the second condition; null or any other value
   * leaves it unused.
   */
  private final String                               propsConnector;

  private final TooManyTicketsConditionProps         secondProps;

  private final ConnectionFactory                    connectionFactory;

  /**
   * Indicates that an evaluation is already scheduled.
   */
  private volatile boolean isSoonGoingToTriggerIfNeeded;

  /**
   * Settings of one filter condition, read once from the properties; only betreff is updated
   * later, before each evaluation.
   */
  private static class TooManyTicketsConditionProps
  {

    private final boolean   includeSubCategories;

    private final String    inquiryText;

    private final String    ownerField;

    private final String    ownerFieldValue;

    private final String    ownerFieldDateValue;

    private final String    processFilterType;

    private final String    process;

    private final String    customerLocation;

    private final String    categoryId;

    /**
     * Weeks value for the created-date filter; it is paired with createdMode, "within" or
     * "before", which defaults to "within".
     */
    private final String    createdWeeks;

    private final String    lastModifiedWeeks;

    private final String    createdMode;

    private final String    lastModifiedMode;

    /**
     * Path of the selected category, set in triggerIfNeeded. It stays null when no category id is
     * set or the category is not found, and the category filter then matches nothing.
     */
    private String          betreff;

    /**
     * A numeric resource id, or the marker "OnlyMyResourcesDataEntryId" that limits the search to
     * the current user's resources.
     */
    private final String    resId;

    private final String    filterType;

    /**
     * Value for a dynamic ticket field filter. It is empty when no ticket field key equals
     * filterType, and null when a key matches but the property is missing.
     */
    private final String    dynamicValue;

    /**
     * A "numberprebox.*" value choosing the comparison for rating fields; it defaults to equal.
     */
    private final String    dynamicOperator;

    private final String    ticketChannel;

    /**
     * Each setting is read under keyPrefix plus a fixed name. Dynamic field values use "fflg."
     * before the prefix, so with prefix "Second." and filter type F the key is "fflg.Second.F".
     */
    private TooManyTicketsConditionProps( String keyPrefix, Map<String, String> properties )
    {
      String fflg = "fflg.";
      String fKeyPrefix = fflg + keyPrefix;
      categoryId = properties.get( keyPrefix + PROPERTY_CATEGORY );
      // When both keys exist, the ".noNoneEntry" variant wins.
      if( properties.containsKey( keyPrefix + TooManyTicketsTrigger.PROPERTY_RESOURCE + ".noNoneEntry" ) )
      {
        resId = properties.get( keyPrefix + TooManyTicketsTrigger.PROPERTY_RESOURCE + ".noNoneEntry" );
      }
      else
      {
        resId = properties.get( keyPrefix + TooManyTicketsTrigger.PROPERTY_RESOURCE );
      }
      filterType = properties.get( keyPrefix + "FilterType" );
      List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
      // After sorting by priority, the break below keeps the first definition with the lowest
      // priority value when several share the filter type key.
      Collections.sort( fieldDefs, Comparator.comparingInt( TicketFieldDefinition::getPriority ) );
      String dynamicValue = "";
      for( TicketFieldDefinition d : fieldDefs )
      {
        if( d.getFieldKey().equals( filterType ) )
        {
          dynamicValue = properties.get( fKeyPrefix + d.getFieldKey());
          break; // value was found
        }
      }
      this.dynamicValue = dynamicValue;
      // The operator key follows the same "fflg." pattern with ".prebox" appended.
      this.dynamicOperator = properties.getOrDefault( fKeyPrefix + filterType + ".prebox", "numberprebox.equal" );
      // Only the exact string "true" enables subcategories; an absent or any other value means
      // false.
      includeSubCategories = "true".equals( properties.get( keyPrefix + "IncludeSubcategories" ) );
      inquiryText = properties.get( keyPrefix + "InquiryText" );
      ownerField = properties.get( keyPrefix + "OwnerField" );
      ownerFieldValue = properties.get( keyPrefix + "OwnerFieldValue" );
      ownerFieldDateValue = properties.get( keyPrefix + "OwnerFieldDateValue" );
      processFilterType = properties.get( keyPrefix + "FilterTypeProcessFilter" );
      process = properties.get( keyPrefix + "PropProcess" );
      customerLocation = properties.get( keyPrefix + "CustomerLocation" );
      createdWeeks = properties.get( keyPrefix + "CreatedDateValue" );
      lastModifiedWeeks = properties.get( keyPrefix + "LastModifiedDateValue" );
      createdMode = properties.getOrDefault( keyPrefix + "CreatedDateMode", "within" );
      lastModifiedMode = properties.getOrDefault( keyPrefix + "LastModifiedMode", "within" );
      ticketChannel = properties.get( keyPrefix + "TicketChannel" );
    }
  }

  /**
   * @param properties
   *          the properties to control the behavior of the trigger.
   */
  public TooManyTicketsTrigger( GUID taskId, GUID triggerId, Map<String, String> properties )
  {
    this.guid = taskId;
    this.triggerGuid = triggerId;
    this.connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    firstProps = new TooManyTicketsConditionProps( "", properties );
    // The second condition is always parsed, even when propsConnector does not use it; its absent
    // keys just give null settings.
    secondProps = new TooManyTicketsConditionProps( "Second.", properties );
    propsConnector = properties.get( "SecondFilterAndOrNone" );
    String howManyString = properties.get( "toomanytickets.howmany" );
    // A non-numeric limit makes Integer.valueOf throw NumberFormatException, so construction
    // fails.
    howMany = howManyString == null ? Integer.MAX_VALUE : Integer.valueOf( howManyString );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void activate( GUID taskGUID, TriggerAction triggerAction )
  {
    // The owner is stored before the action and before the listener is registered, so any
    // evaluation already has a user to run as.
    this.taskOwner = getOwnerId( taskGUID );
    this.triggerAction = triggerAction;
    HDTaskPlannerDataListener.addListener( this );
  }

  protected GUID getOwnerId( GUID taskGUID )
  {
    return TaskPlanner.getInstance().getTaskExecution( taskGUID ).getOwnerId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deactivate()
  {
    // The action is cleared first, so handleEvent ignores further events and a pending timer run
    // sees that the action changed and does not call it.
    triggerAction = null;
    HDTaskPlannerDataListener.removeListener( this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleEvent( TicketEvent ticketEvent )
  {
    // Events before activate or after deactivate are ignored.
    if( triggerAction == null )
    {
      return;
    }
    // the evaluation itself runs delayed
    triggerIfNeeded();
  }

  /**
   * Schedules one evaluation DELAY ms later unless one is already pending. It is synchronized so
   * that two events cannot both see the flag unset and schedule twice; the timer thread clears the
   * flag when its run ends.
   */
  private synchronized void triggerIfNeeded()
  {
    if( isSoonGoingToTriggerIfNeeded )
    {
      return;
    }
    // The scheduled task runs this captured action only while it is still the active one.
    TriggerAction action = this.triggerAction;
    if( action == null )
    {
      return;
    }
    // Category paths are resolved again on every scheduling, so later category changes are
    // reflected. Integer.valueOf throws for a non-numeric id.
    if( firstProps.categoryId != null )
    {
      Integer catId = Integer.valueOf( firstProps.categoryId );
      CategoryVO cat = CategoryManager.getInstance().get( catId );
      firstProps.betreff = cat == null ? null : cat.getPath();
    }
    if( secondProps.categoryId != null )
    {
      Integer catId = Integer.valueOf( secondProps.categoryId );
      CategoryVO cat = CategoryManager.getInstance().get( catId );
      secondProps.betreff = cat == null ? null : cat.getPath();
    }
    // The flag is set before scheduling, so events arriving during the delay return at the check
    // above.
    isSoonGoingToTriggerIfNeeded = true;
    // Each evaluation gets its own Timer and thread; the finally block cancels it so the thread
    // ends after the single run.
    Timer t = new Timer( "runTrigger" );
    t.schedule( new TimerTask()
    {
      @Override
      public void run()
      {
        // setOfTicketsIn reads the current user account, which inside this scope is the task
        // owner; the scope is closed when the check ends.
        try (UserAccountScope scope = UserAccountScope.create( taskOwner )) // set user
        {
          if( isTooManyTickets() )
          {
            // The action runs only on the change from not-triggered to triggered, and only if the
            // same action is still active after the delay. Example with howMany 5: counts 6, 7, 4,
            // 6 run the action on the first and last evaluations only.
            if( !wasTriggeredLastTime() && triggerAction == action )
            {
              setTriggeredLastTime( true );
              action.run();
            }
          }
          else
          {
            // Clearing the flag lets the next count above the limit fire the action again.
            if( wasTriggeredLastTime() )
            {
              setTriggeredLastTime( false );
            }
          }
        }
        catch( Throwable t )
        {
          HDLogger.error( t );
        }
        finally
        {
          t.cancel();
          isSoonGoingToTriggerIfNeeded = false;
        }
      }
    }, DELAY );
  }

  /**
   * Delay in milliseconds between the first event and the evaluation. It is not final, so it can
   * be changed.
   */
  protected static int DELAY = 2000;
  /**
   * When set, getTPMInstance returns it instead of asking the plugin manager.
   */
  static TicketProcessManager tpmInstance;

  /**
   * Remember if this trigger condition was satisfied at the last evaluation. This way the action is not run again
   * if the situation has already been detected.
   * 
   * @param wasTriggered
   *          <code>true</code> if the trigger has detected a too-many-tickets situation, <code>false</code> if it has
   *          detected a fine situation.
   */
  private void setTriggeredLastTime( boolean wasTriggered )
  {
    // Without a task execution nothing is stored, and wasTriggeredLastTime then reports false.
    TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution( guid );
    if( taskExecution != null )
    {
      Map<String, String> stateProperties = taskExecution.getStateProperties();
      stateProperties.put( triggeredKey(), wasTriggered + "" );
    }
  }

  /**
   * @return the internal key to save the already triggered value.
   * @see #setTriggeredLastTime(boolean)
   * @see #wasTriggeredLastTime()
   */
  private String triggeredKey()
  {
    // The key has the form "<task>/<trigger>/alreadytriggered".
    return guid + "/" + triggerGuid + "/" + ALREADY_TRIGGERED;
  }

  /**
   * @return true if a too-many-tickets situation has been detected also at the last evaluation.
   * @see #setTriggeredLastTime(boolean)
   * @see #triggeredKey()
   */
  private boolean wasTriggeredLastTime()
  {
    TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution( guid );
    if( taskExecution != null )
    {
      Map<String, String> stateProperties = taskExecution.getStateProperties();
      // The flag is stored as the string "true" or "false"; a missing entry counts as false.
      return "true".equals( stateProperties.get( triggeredKey() ) );
    }
    return false;
  }

  /**
   * Combines both conditions by set operations. With first {1,2,3} and second {2,3,4}, AND leaves
   * {2,3} and OR gives {1,2,3,4}; a ticket matching both is counted once.
   */
  private boolean isTooManyTickets()
  {
    Set<Integer> tickets = setOfTicketsIn( firstProps );
    if( propsConnector != null )
    {
      switch( propsConnector )
      {
        case "SecondFilterAnd":
          Set<Integer> secondTickets = setOfTicketsIn( secondProps );
          // This changes the first set in place, which works because setOfTicketsIn always returns
          // a new HashSet.
          tickets.retainAll( secondTickets );
          break;
        case "SecondFilterOr":
          secondTickets = setOfTicketsIn( secondProps );
          tickets.addAll( secondTickets );
          break;
      }
    }
    return tickets.size() > howMany;
  }

  private static TicketProcessManager getTPMInstance()
  {
    if( tpmInstance != null )
    {
      return tpmInstance;
    }
    return ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
  }

  /**
   * Builds one ticket search from the base conditions plus those of the condition's filter type,
   * and returns the found ticket ids as a new mutable set. A missing or invalid setting makes it
   * return an empty set, so an incomplete condition adds no tickets.
   */
  private Set<Integer> setOfTicketsIn( TooManyTicketsConditionProps props )
  {
    final UserAccount user = UserManager.getInstance().getCurrentUserAccount();

    // Without a current user no search is made and the condition counts zero tickets.
    if( user == null )
    {
      HDLogger.warn( "TriggerTicketDataChangeListener: no current user - no ticket list" );
      return new HashSet<>();
    }
    List<SearchExpression> searchExpressions = new ArrayList<>();
    // Both base conditions are added before the filter type is checked, so every search includes
    // them.
    searchExpressions.add( new SearchCondition( "statusid", SearchTermOperator.BETWEEN, 0, 299 ) );
    searchExpressions.add( new SearchCondition( "dispatchingreastepid", SearchTermOperator.StartsWith, "" ) );

    // With the marker, tickets are limited to the current user's resource groups, including
    // deactivated ones, whatever the filter type is; the resource filter then adds no further
    // resource condition.
    final boolean onlyMyResources = "OnlyMyResourcesDataEntryId".equals( props.resId );
    if( onlyMyResources )
    {
      final List<GUID> resourceIds = HelpDeskUserGroupManager.getInstance().getGroupsForUserIncludingDeactivated( user.getID() ).stream()//
                                                             .filter( g -> g.getType() == HDUsersAndGroups.RESOURCE )//
                                                             .map( UserGroupInfo::getID )//
                                                             .collect( Collectors.toList() );
      searchExpressions.add( new SearchCondition( "resourceid", SearchTermOperator.IN, resourceIds ) );
    }
    switch( props.filterType )
    {
      case "FilterTypeResource":
        if( !onlyMyResources )
        {
          if( props.resId == null )
          {
            return new HashSet<>();
          }
          // The numeric id from the properties is mapped to the resource's GUID, which is what the
          // resourceid search field is compared against.
          Integer propResId = Integer.valueOf( props.resId );
          searchExpressions.add( new SearchCondition( "resourceid", SearchTermOperator.Equals, getResGUID( propResId ) ) );
        }
        break;
      case "FilterTypeCreated":
      {
        String weeks = props.createdWeeks;
        String mode = props.createdMode;
        String key = "inquirydate";
        // A blank weeks value or an unknown mode makes this condition match nothing.
        boolean valid = addSearchExpressionsForPastDate( weeks, mode, searchExpressions, key );
        if( !valid )
        {
          return new HashSet<>();
        }
        break;
      }
      case "FilterTypeLastModified":
      {
        String weeks = props.lastModifiedWeeks;
        String mode = props.lastModifiedMode;
        String key = "lastchanged";
        boolean valid = addSearchExpressionsForPastDate( weeks, mode, searchExpressions, key );
        if( !valid )
        {
          return new HashSet<>();
        }
        break;
      }
      case "FilterTypeCategory":
        // betreff is null when the category could not be found during scheduling, so a removed
        // category matches no ticket.
        if( props.categoryId == null || props.betreff == null )
        {
          return new HashSet<>();
        }
        else if( "0".equals( props.categoryId ) )
        {
          // Category "0" also matches tickets whose category id is null.
          OrSearchExpression orSearch = new OrSearchExpression();
          orSearch.add( new SearchCondition( "categoryid", SearchTermOperator.Equals, 0 ) );
          orSearch.add( new SearchCondition( "categoryid", SearchTermOperator.Equals, (Object)null ) );
          searchExpressions.add( orSearch );
        }
        else if( props.includeSubCategories )
        {
          int catId = Integer.valueOf( props.categoryId );
          // The trailing backslash keeps out sibling categories that only share a name prefix: for
          // path A, "A\" matches A\B but not AB.
          String mainPath = CategoryManager.getInstance().get( catId ).getPath() + "\\";

          List<Integer> categoryAndDescendents = CategoryManager.getInstance().getAll( true ).stream()//
                                                                .filter( c -> c.getPath().startsWith( mainPath ) )//
                                                                .map( c -> c.getId() )//
                                                                .collect( Collectors.toList() );
          // The category's own path has no trailing backslash, so the prefix filter skips it and
          // it is added here.
          categoryAndDescendents.add( catId );

          searchExpressions.add( new SearchCondition( "categoryid", SearchTermOperator.IN, categoryAndDescendents ) );
        }
        else
        {
          // The id is passed as the property string, while the branches above pass integers.
          searchExpressions.add( new SearchCondition( "categoryid", SearchTermOperator.Equals, props.categoryId ) );
        }
        break;
      case "FilterTypeCustomerLocation":
        if( props.customerLocation == null )
        {
          return new HashSet<>();
        }
        Integer locationID = Integer.valueOf( props.customerLocation );
        // The owners at the location are found through the user search, and the tickets are then
        // limited to those owners.
        Set<GUID> users = UserManager.getInstance().getSearchEngine().simpleSearch( new SearchCommand( "location", SearchTermOperator.Equals, locationID ) );
        searchExpressions.add( new SearchCondition( "ownerid", SearchTermOperator.IN, users ) );
        break;
      case "FilterTypeOwnerField":
        String field = props.ownerField;
        String value = props.ownerFieldValue;
        String dateValue = props.ownerFieldDateValue;
        if( field == null )
        {
          return new HashSet<>();
        }
        // The value is matched case-insensitively as a substring of each location's display value;
        // for example "nor" matches a location shown as "North Wing". Users at any matching
        // location count.
        if( field.equals( "location" ) )
        {
          if( value == null )
          {
            return new HashSet<>();
          }
          List<LocationVO> all = LocationManager.getInstance().getAll( true );
          Set<Integer> locations = all.stream()//
                                      .filter( l -> l.getDisplayValue().toLowerCase().contains( value.toLowerCase() ) )//
                                      .map( l -> l.getId () )//
                                      .collect( Collectors.toSet() );
          users = searchUsers( locations );
          searchExpressions.add( new SearchCondition( "ownerid", SearchTermOperator.IN, users ) );
        }
        else
        {
          List<FieldDefinition> fieldDefinitionsRaw = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
          // Picks the user field with this key and a non-blank label that has the lowest priority
          // value; if there is none, the condition matches nothing.
          FieldDefinition actualField = fieldDefinitionsRaw.stream()//
                                                           .sorted( Comparator.comparingInt( FieldDefinition::getPriority ) )//
                                                           .filter( f -> f instanceof UserFieldDefinition //
                                                                         && f.getFieldKey() != null //
                                                                         && f.getLabel() != null //
                                                                         && !f.getLabel().isBlank() //
                                                                         && f.getFieldKey().equals( field ) )//
                                                           .findFirst().orElse( null );
          if( actualField == null )
          {
            return new HashSet<>();
          }
          if( "fieldtype_date".equals( actualField.getDisplayType() ) || "fieldtype_date_time".equals( actualField.getDisplayType() ) )
          {
            if( dateValue == null )
            {
              return new HashSet<>();
            }
            // The threshold is now plus dateValue weeks in long arithmetic: "2" gives now +
            // 1,209,600,000 ms, and users whose date field is at or before it qualify. A negative
            // value moves the threshold into the past.
            Long latestMillis = System.currentTimeMillis() + (Long.valueOf( dateValue ) * 7L * 24L * 60L * 60L * 1000L);
            users = UserManager.getInstance().getSearchEngine().simpleSearch( new SearchCommand( field, SearchTermOperator.LE, latestMillis ) );
            searchExpressions.add( new SearchCondition( "ownerid", SearchTermOperator.IN, users ) );
          }
          else
          {
            if( value == null )
            {
              return new HashSet<>();
            }
            // Non-date user fields match by substring.
            users = UserManager.getInstance().getSearchEngine().simpleSearch( new SearchCommand( field, SearchTermOperator.Contains, value ) );
            searchExpressions.add( new SearchCondition( "ownerid", SearchTermOperator.IN, users ) );
          }
        }
        break;
      case "FilterTypeProcessFilter":
        // Without the ticket process plugin loaded, the condition matches nothing.
        if( !ServerPluginManager.getInstance().isPluginLoaded( "ticketprocess" ) )
        {
          return new HashSet<>();
        }
        // Any other process filter type adds no condition, so only the base conditions apply.
        switch( props.processFilterType )
        {
          case "ProcessFilter.none":
            searchExpressions.add( new SearchCondition( "ticketprocess", SearchTermOperator.Equals, (String)null ) );
            break;
          case "ProcessFilter.anyprocess":
            searchExpressions.add( new SearchCondition( "ticketprocess", SearchTermOperator.StartsWith, "" ) );
            break;
          case "ProcessFilter.specific":
            if( props.process == null )
            {
              return new HashSet<>();
            }
            GUID processID = GUID.valueOf( props.process );
            TicketProcess process = getTPMInstance().getProcess( processID );
            // The process is matched by its name in lower case.
            searchExpressions.add( new SearchCondition( "ticketprocess", SearchTermOperator.Equals, process.getName().toLowerCase() ) );
            break;
        }
        break;
      case "FilterTypeTicketChannel":
        // The channel is only checked for presence here; it is matched against each found ticket
        // after the search.
        if( props.ticketChannel == null || props.ticketChannel.isBlank() )
        {
          return new HashSet<>();
        }
        break;

      default:
        // this is a dynamic field, maybe
        boolean foundField = props.filterType.equals( "FilterTypeInquiryText" ) || props.filterType.equals( "FilterTypeNone" );
        List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
        Collections.sort( fieldDefs, Comparator.comparingInt( TicketFieldDefinition::getPriority ) );
        for( TicketFieldDefinition d : fieldDefs )
        {
          if( d.getFieldKey().equals( props.filterType ) )
          {
            FieldEditDefinition editDefinition = d.getEditDefinition();
            String displayType = editDefinition == null ? null : editDefinition.getDisplayType();
            // A field counts as a date if either its own display type or its edit definition's
            // display type marks a date.
            if( FieldSettingsType.TYPE_DATE.equals( d.getDisplayType() ) || FieldSettingsType.TYPE_DATE_TIME.equals( d.getDisplayType() ) //
                || "datevalue".equals( displayType ) || "dateonlyvalue".equals( displayType ) )
            {
              if( props.dynamicValue == null )
              {
                return new HashSet<>();
              }
              foundField = true;
              // Same threshold as for user date fields: now plus the value in weeks; the field
              // must be at or before it.
              Long latestMillis = System.currentTimeMillis() + (Long.valueOf( props.dynamicValue ) * 7L * 24L * 60L * 60L * 1000L);
              searchExpressions.add( new SearchCondition( d.getFieldKey(), SearchTermOperator.LE, latestMillis ) );
            }
            else if( "rating".equals( displayType ) )
            {
              final Object valueToSearch;
              try
              {
                valueToSearch = getDynamicRatingSearchValue( props.dynamicValue );
              }
              catch( NumberFormatException exc )// If not numeric then the search should not have a match anyway
              {
                return new HashSet<>();
              }

              // Equality tests may compare with a missing value, but greater-than and less-than
              // cannot, so those return no tickets.
              if( valueToSearch == null && //
                  ("numberprebox.greater".equals( props.dynamicOperator ) || //
                   "numberprebox.lessthan".equals( props.dynamicOperator )))   // a missing value can't be compared with > or <
              {
                return new HashSet<>();
              }

              foundField = true;
              searchExpressions.add( new SearchCondition( d.getFieldKey(), //
                                                          getSearchTermOperator( props.dynamicOperator ), //
                                                          valueToSearch ));
            }
            else
            {
              foundField = true;
              // Any other field type is compared for equality with the raw property value,
              // ignoring the chosen operator.
              searchExpressions.add( new SearchCondition( d.getFieldKey(), SearchTermOperator.Equals, props.dynamicValue ) );
            }
          }
        }
        // If no field matched, an owner-id condition on a fixed text is added; without it, only
        // the base conditions would narrow the search.
        if( !foundField )
        {
          searchExpressions.add( new SearchCondition( "ownerid", SearchTermOperator.Equals, "someownerguidthatdoesntexist!" ) );
        }
        break;
    }
    SearchCommand command = new SearchCommand( searchExpressions.toArray( new SearchExpression[0] ) );
    SearchResult<Integer> foundTickets = TicketManager.getReader().getSearchEngine().search( command );

    // For most filter types the search alone decides. The inquiry text and ticket channel filters
    // also load each found ticket and test it one by one.
    if( !props.filterType.equals( "FilterTypeInquiryText" ) //
        && !props.filterType.equals( "FilterTypeTicketChannel" ) )
    {
      HDLogger.debug( "found " + foundTickets.getEntries().size() + " tickets for TooManyTicketsTrigger" );
      return new HashSet<>( foundTickets.getEntries().stream().map( e -> e.getId() ).collect( Collectors.toSet() ) );
    }
    else
    {
      // filter the tickets by ticket channel or by the text of the first inquiry
      return new HashSet<>( foundTickets.getEntries().stream()//
                                        .filter( e -> {
                                          try
                                          {
                                            TicketVO ticket = TicketManager.getReader().getTicket( e.getId() );
                                            if( ticket != null )
                                            {
                                              if( props.filterType.equals( "FilterTypeTicketChannel" ) )
                                              {
                                                // Channel matching is delegated per ticket to
                                                // TicketChannelFilterSupport.
                                                return TicketChannelFilterSupport.matches( ticket, props.ticketChannel );
                                              }
                                              ReaStepTextVO inquiryTextVO = TicketManager.getReader().getReaStepText( ticket.getInitialReaStepID() );
                                              if( inquiryTextVO == null )
                                              {
                                                // A ticket without an initial text matches only when
                                                // the configured text is blank.
                                                return props.inquiryText.isBlank(); // if empty no entry
                                              }
                                              // HTML text is converted to plain text so that
                                              // markup does not affect the substring test.
                                              String text = inquiryTextVO.hasHtmlContent() ? TicketTextFunctions.convertToPlainText( inquiryTextVO.getText() ) : inquiryTextVO.getText();
                                              // The substring test ignores case on both sides.
                                              return text.toLowerCase().contains( props.inquiryText.toLowerCase() );
                                            }
                                            else
                                            {
                                              return false;
                                            }
                                          }
                                          catch( AccessDeniedException e1 )
                                          {
                                            // Tickets the current user may not read are left out
                                            // instead of failing the whole evaluation.
                                            return false; // ticket is not relevant then
                                          }
                                        })//
                                        .map( SearchResultEntry::getId )//
                                        .collect( Collectors.toSet() ) );
    }
  }

  /**
   * Add search expressions to the list based on the mode and the weeks value.
   *
   * @param weeks Number of weeks to calculate from the current date
   * @param mode Mode of search: "within" or "before"
   * @param searchExpressions List to add search conditions to
   * @param key The field key (e.g., "inquirydate" or "lastchanged")
   * @return true if successful, false if invalid input
   */
  private static boolean addSearchExpressionsForPastDate( String weeks, String mode, List<SearchExpression> searchExpressions, String key )
  {
    // The caller treats a false result as "match nothing".
    if( weeks == null || weeks.isBlank() )
    {
      return false;
    }

    ZonedDateTime now = ZonedDateTime.now();
    ZonedDateTime periodAgo = TicketFilterChecker.calculatePeriodAgo( now, weeks );

    // "within" adds two bounds: at or after periodAgo and at or before now. "before" adds only
    // one: at or before periodAgo.
    if( "within".equals( mode ) )
    {
      searchExpressions.add( new SearchCondition( key, SearchTermOperator.GE, periodAgo.toInstant().toEpochMilli() ) );
      searchExpressions.add( new SearchCondition( key, SearchTermOperator.LE, now.toInstant().toEpochMilli() ) );
      return true;
    }
    else if( "before".equals( mode ) )
    {
      searchExpressions.add( new SearchCondition( key, SearchTermOperator.LE, periodAgo.toInstant().toEpochMilli() ) );
      return true;
    }

    // Any other mode adds nothing and reports invalid input.
    return false;
  }

  /**
   * Get a compatible SearchTermOperator from a Prebox value
   */
  private static SearchTermOperator getSearchTermOperator( String prebox )
  {
    // Null is treated as equal. Unknown values reach the default label, which falls through to the
    // equal case.
    switch( prebox == null ? "numberprebox.equal" : prebox )
    {
      case "numberprebox.greater":
        return SearchTermOperator.GT;
      case "numberprebox.lessthan":
        return SearchTermOperator.LT;
      case "numberprebox.notequal":
        return SearchTermOperator.Unequals;
      default:
      case "numberprebox.equal":
        return SearchTermOperator.Equals;
    }
  }

  /**
   * Parse an integer or return null
   *
   * @param value
   * @return an Integer, or null if no value is given
   * @throws NumberFormatException
   *           in case the string can't be parsed into an Integer
   */
  private static Object getDynamicRatingSearchValue( String value )
  {
    // The literal text "null" also counts as no value.
    if( value == null || value.isEmpty() || "null".equals( value ) )
    {
      return null;
    }
    // For non-numeric text this throws NumberFormatException, which the rating branch catches and
    // turns into an empty result.
    return Integer.valueOf( value );
  }

  /**
   * Resolves the GUID of the resource; can be overridden.
   */
  protected GUID getResGUID( Integer propResId )
  {
    return HDUsersAndGroups.getResource( propResId ).getID();
  }

  /**
   * Searches the users at the given locations; can be overridden.
   */
  protected Set<GUID> searchUsers( Set<Integer> locations )
  {
    // Called by the owner-field location filter with the ids of all locations whose display value
    // matched.
    return UserManager.getInstance().getSearchEngine().simpleSearch( new SearchCommand( "location", SearchTermOperator.IN, locations ) );
  }

}
