/*
 * Defines a task-planner trigger that fires when a ticket process starts, ends, or reaches a
 * chosen activity, and passes ticket-action events on to the live trigger instances.
 * getInformation builds the setup form: one process select, one activity select per process that
 * is shown only while that process is chosen, and a fallback activity select for "any process".
 * getSummary and createInstanceFrom read the saved choice back under the key "activityFilter."
 * plus the chosen process id. ProcessStartedTrigger instances join and leave a shared
 * copy-on-write list through the static addListener and removeListener, which first look up the
 * registered factory. createIfApplicable asks each listed trigger for an extension and merges the
 * results into one.
 */
package com.inet.helpdesk.plugins.taskplanner.server.trigger.processstarted;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.text.Collator;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ProcessStartedTriggerFactory extends TriggerFactory<Trigger>
    implements TicketActionExtensionFactory
{
  /**
   * Passed to the super constructor and reused as the trigger id in getInformation.
   */
  public static final String EXTENSION_NAME = "trigger.helpdesk.processstarted";

  /**
   * These two keys serve as select values and also as message keys for their own labels. Activity
   * entries use the activity id instead.
   */
  static final String ON_PROCESS_END = "ProcessStartedTrigger.OnProcessEnd";

  static final String  ON_PROCESS_START = "ProcessStartedTrigger.OnProcessStart";

  /**
   * A copy-on-write list lets createIfApplicable stream over the triggers while other calls add or
   * remove them, without a ConcurrentModificationException.
   */
  private List<ProcessStartedTrigger> listeners = new CopyOnWriteArrayList<>();

  /**
   * The full property key is this prefix, a dot and the process id. With no process chosen the id
   * is empty, so the key becomes "activityFilter.", which is the name of the any-process select.
   */
  public static final String PROPERTY_ACTIVITY_FILTER = "activityFilter";

  /**
   * When this is non-null, getTPMInstance returns it instead of asking the plugin manager.
   */
  static TicketProcessManager tpmInstance;

  /**
   * The manager is fetched from ServerPluginManager on each call and is not cached here.
   */
  private static TicketProcessManager getTPMInstance()
  {
      if ( tpmInstance != null )
      {
        return tpmInstance;
      }
      return ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
  }

  /**
   * Default constructor.
   */
  public ProcessStartedTriggerFactory()
  {
    super( EXTENSION_NAME );
  }

  @Override
  public TriggerInfo getInformation( @Nullable GUID id )
  {
    // getResource returns null if the icon is missing, and that null goes unchanged into the
    // TriggerInfo.
    final URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/ticketprocesstrigger_32.png" );

    ArrayList<Field> fields = new ArrayList<>();
    List<LocalizedKey> values = new ArrayList<>();
    // The empty key stands for "any process". It matches the default set on processField further
    // down and the blank-id branch in getSummary.
    values.add( new LocalizedKey( "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessFilter.any" ) ) );

    TicketProcessManager ticketProcessManager = getTPMInstance();
    List<TicketProcess> processes = ticketProcessManager.getProcesses();

    // The select is built before the loop because each per-process field's visibility condition
    // refers to it. Its values list gets one entry per process inside the loop.
    SelectField processField = new SelectField(
                                                "processFilter",
                                                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessFilter" ),
                                                values );
    processes.stream().sorted( new Comparator<TicketProcess>()
    {
      @Override
      public int compare(TicketProcess o1, TicketProcess o2)
      {
        // SECONDARY strength makes case differences equal but keeps accents distinct, so "Alpha"
        // and "alpha" compare as 0 while "é" and "e" do not.
        Collator collator = Collator.getInstance();
        collator.setStrength( Collator.SECONDARY );
        collator.setDecomposition( Collator.CANONICAL_DECOMPOSITION );
        return collator.compare( o1.getName(), o2.getName() );
      }
    } ).forEach( p ->
    {
      values.add( new LocalizedKey( p.getId().toString(), p.getName() ) ); // process
      // The activity select for this process is visible only while processField holds this process
      // id.
      List<FieldCondition> visibleCondition = Arrays.asList( FieldCondition.visible( processField, FieldCondition.OP.equals, p.getId().toString() ) );
      ArrayList<LocalizedKey> activitiesAsLocalizedKeys = getActivitiesAsLocalizedKeys( p, "ProcessStartedTrigger.Reaching" );
      // Both markers are inserted at index 0, end first and then start. The list therefore reads
      // start, end, then the "reaching" entries for each activity.
      activitiesAsLocalizedKeys.add( 0,
                                     new LocalizedKey( ON_PROCESS_END,
                                                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg( ProcessStartedTriggerFactory.ON_PROCESS_END ) ) ); // activity
      activitiesAsLocalizedKeys.add( 0,
                                     new LocalizedKey( ON_PROCESS_START,
                                                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg( ProcessStartedTriggerFactory.ON_PROCESS_START ) ) ); // activity

      // The key takes the form "activityFilter.<process id>", so every process keeps its own saved
      // activity choice.
      SelectField selectField1 = new SelectField(
                                                  PROPERTY_ACTIVITY_FILTER + '.' + p.getId().toString(),
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ActivityFilter" ),
                                                  activitiesAsLocalizedKeys );
      selectField1.setValue( ON_PROCESS_START );
      selectField1.setConditions( visibleCondition );

      fields.add( selectField1 );
    } );


    // With no process chosen there are no activities to list, so only the start and end markers
    // are offered.
    ArrayList<LocalizedKey> anyValues = new ArrayList<>();
    anyValues.add( new LocalizedKey( ON_PROCESS_START,
                                      HelpDeskTaskPlannerServerPlugin.MSG.getMsg( ProcessStartedTriggerFactory.ON_PROCESS_START ) ) ); // activity
    anyValues.add( new LocalizedKey( ON_PROCESS_END,
                                      HelpDeskTaskPlannerServerPlugin.MSG.getMsg( ProcessStartedTriggerFactory.ON_PROCESS_END ) ) ); // activity
    SelectField selectField = new SelectField(
                                               PROPERTY_ACTIVITY_FILTER + ".",
                                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ActivityFilter" ),
                                               anyValues );
    selectField.setValue( ON_PROCESS_START );
    // This select is visible only while the process filter is empty, matching the empty key of the
    // "any" entry.
    selectField.setConditions( Arrays.asList( FieldCondition.visible( processField, FieldCondition.OP.equals, "" ) ) );
    fields.add( selectField );

    //-----------------------------
    processField.setValue( "" );
    // The process select goes in at index 0 so it comes before the fields whose visibility depends
    // on it.
    fields.add( 0, processField );

    return new TriggerInfo( EXTENSION_NAME,
                            HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.name" ),
                            HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.desc" ),
                            iconURL,
                            "taskplanner.trigger.process-started",
                            fields,
                            HDPlaceholders.getHDPlaceholderKeys() );
  }

  /**
   * Convert the activities of a process into a LocalizedKey list
   *
   * @param p the process which should be converted
   * @param msgWrapper wrapper msg. Can contain "{0}"
   * @return list of localized keys. key is activity id and display name is msgWrapper with formatted activity name
   */
  private ArrayList<LocalizedKey> getActivitiesAsLocalizedKeys( TicketProcess p, String msgWrapper )
  {
    // A null process yields an empty list. getSummary relies on this when no process is chosen.
    if ( p == null )
    {
      return new ArrayList<LocalizedKey>();
    }

    // The map is keyed by ticket name, so a parallel ticket with the same name as the main process
    // or as another parallel ticket overwrites the earlier entry.
    Map<String, List<Activity>> activities = new HashMap<>();

    activities.put( p.getName(), new ArrayList<Activity>( p.getActivities() ) );
    p.getParallelTickets().forEach( parallel -> activities.put( parallel.getName(), new ArrayList<Activity>( parallel.getActivities() ) ) );

    boolean hasParallel = !p.getParallelTickets().isEmpty();
    // The main process name sorts first and the other ticket names follow in String.compareTo
    // order, which is case-sensitive. Activities keep their order within each ticket.
    return activities.entrySet().
                      stream().
                      sorted( ( o1, o2 ) -> o1.getKey().equals( p.getName() ) ? -1 : o2.getKey().equals( p.getName() ) ? 1 : o1.getKey().compareTo( o2.getKey() ) ).
                      flatMap( e -> e.getValue().
                                      stream().
                                      map( a ->
                      {
                        String ticketName = e.getKey();
                        String activityName = a.getName();
                        // When parallel tickets exist, the label also names the ticket, so
                        // activities from different tickets can be told apart.
                        String label = hasParallel ? HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.ReachedActivity.Parallel", activityName, ticketName ) :
                                                     HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.ReachedActivity", activityName );
                        // The key is the activity id, which is the value that ends up saved under
                        // the activity property. The label is wrapped again in msgWrapper, which
                        // differs between the form and the summary.
                        return new LocalizedKey( a.getId().toString(),
                                                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( msgWrapper, label ) ); // activity
                      } ) ).
                      collect( Collectors.toCollection( ArrayList::new ) );
  }

  /**
   * No checks are made here, so any definition passes.
   */
  @Override
  public void validate( @Nonnull TriggerDefinition triggerDefinition, GUID objectID ) throws ValidationException
  {
  }

  @Override
  public SummaryInfo getSummary(@Nonnull TriggerDefinition definition) {
    List<SummaryEntry> summary = new ArrayList<SummaryEntry>();

    // A missing process filter is read as "", meaning any process.
    String id = definition.getProperties().getOrDefault( "processFilter", "" );
    // With no saved activity, the summary assumes the start marker, matching the form's default.
    String activity = definition.getProperties().getOrDefault( PROPERTY_ACTIVITY_FILTER + '.' + id, ON_PROCESS_START );

    TicketProcessManager ticketProcessManager = getTPMInstance();
    // A blank id skips the lookup, and the null process then leads to an empty activity list
    // below.
    TicketProcess process = id.isBlank() ? null : ticketProcessManager.getProcess( GUID.valueOf( id ) );

    ArrayList<LocalizedKey> activitiesAsLocalizedKeys = getActivitiesAsLocalizedKeys( process, "ProcessStartedTrigger.summary.activity.desc" );
    // Finds the wrapped label of the saved activity id among the process's current activities. It
    // stays null for the start and end markers and for activities that no longer exist.
    String activityName = activitiesAsLocalizedKeys.stream()
      .filter( l -> l.getKey().equals( activity ) )
      .map( LocalizedKey::getDisplayName )
      .findFirst()
      .orElse( null );

    String s = process == null ? null : process.getName();
    // Without a named process only two texts are possible. Any activity other than the start
    // marker is described as process end.
    if ( s == null || s.trim().isEmpty() )
    {
      if ( ON_PROCESS_START.equals( activity ) )
      {
        summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.label" ),
                                       HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.desc" ) ) );
      }
      else
      {
        summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.label" ),
                                       HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.ended.desc" ) ) );
      }
    }
    else
    {
      if ( ON_PROCESS_START.equals( activity ) )
      {
        summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.label" ),
                                       HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.desc.filtered", s ) ) );
      }
      else if ( ON_PROCESS_END.equals( activity ) )
      {
        summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.label" ),
                                       HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.ended.desc.filtered", s ) ) );
      }
      else if( activityName != null )
      {
        summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.label" ),
                                       activityName ) );
      }
      else
      {
        // The saved activity id is no longer found in the process, so the "no longer" label is
        // shown in the activity text instead.
        String deletedValueLabel = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "CategoryNoLonger" );
        summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.label" ),
                                       HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.activity.desc", deletedValueLabel ) ) );
      }
    }


    return new SummaryInfo( summary );

  }

  @Override
  public List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition data )
  {
    return super.getNextExecutionTimes(data);
  }

  @Override
  protected Trigger createInstanceFrom( @Nonnull TriggerDefinition properties, @Nullable GUID jobID )
  {
    // Same key scheme as the form. Unlike getSummary, a missing activity defaults to "" here
    // rather than the start marker.
    String processID = properties.getProperties().getOrDefault( "processFilter", "" );
    return new ProcessStartedTrigger( processID, properties.getProperties().getOrDefault( PROPERTY_ACTIVITY_FILTER + '.' + processID, "" ) );
  }

  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket ticket,
                                                   ActionVO action,
                                                   ExtensionArguments arguments,
                                                   MutableReaStepData reaStepFields )
  {
    // Each registered trigger decides for itself whether this ticket action concerns it, and
    // returns null when it does not.
    List<TicketActionExtension> collect = listeners.stream().map( trigger -> trigger.checkForProcessChange( ticket, action, arguments ) )
        .filter( Objects::nonNull ).collect( Collectors.toList() );
    // No interested trigger means no extension at all. A single one is returned directly without a
    // wrapper.
    if ( collect.isEmpty() )
    {
      return null;
    }
    if ( collect.size() == 1 )
    {
      return collect.get( 0 );
    }
    // With several interested triggers, this wrapper calls each of their extensions in list order
    // with the same arguments.
    return new TicketActionExtension()
    {
      @Override
      public void extendTicketAction( ActionVO action,
                                      OperationChangedTicket ticket,
                                      OperationNewReaStep reaStep,
                                      TicketSubOperations operations )
      {
        collect.forEach( c -> c.extendTicketAction( action, ticket, reaStep, operations ) );
      }

    };
  }

  /**
   * Get the one and only instance of the ProcessStartedTriggerFactory if currently
   * registered
   *
   * @return the instance that can monitor tickets or null if not active
   */
  public static ProcessStartedTriggerFactory getRegisteredInstance()
  {
    // Only the first ProcessStartedTriggerFactory among the registered extension factories is
    // used. The removeIf call works on the list that get returns.
    List<TicketActionExtensionFactory> ticketDataChangeListeners = ServerPluginManager.getInstance()
        .get( TicketActionExtensionFactory.class );
    ticketDataChangeListeners.removeIf( f -> !(f instanceof ProcessStartedTriggerFactory) );
    if ( ticketDataChangeListeners.size() > 0 )
    {
      return (ProcessStartedTriggerFactory) ticketDataChangeListeners.get( 0 );
    }
    return null;
  }

  /**
   * Add a listener to get changed tickets
   *
   * @param listener the trigger that will be notified
   */
  public static void addListener( ProcessStartedTrigger listener )
  {
    // If no factory is registered, the listener is not stored anywhere and the call does nothing.
    ProcessStartedTriggerFactory l = getRegisteredInstance();
    if ( l != null )
    {
      l.addSubListener( listener );
    }
  }

  /**
   * Remove a listener that was registered before
   *
   * @param listener the listener to remove
   */
  public static void removeListener( ProcessStartedTrigger listener )
  {
    ProcessStartedTriggerFactory l = getRegisteredInstance();
    if ( l != null )
    {
      l.removeSubListener( listener );
    }
  }

  /**
   * Adds sub listeners to be notified when a ticket is changed.
   *
   * @param t Registers another sub listener.
   */
  public void addSubListener( ProcessStartedTrigger t )
  {
    // Duplicates are not checked, so adding the same trigger twice makes createIfApplicable ask it
    // twice.
    listeners.add( t );
  }

  /**
   * Removes sub listeners.
   *
   * @param t the registered listener to remove
   */
  public void removeSubListener( ProcessStartedTrigger t )
  {
    // List.remove drops only the first matching entry, by equals.
    listeners.remove( t );
  }

  /**
   * Determine availability for entire plugin.
   *
   * @return true if the current user is logged in and is a supporter
   */
  public boolean isAvailable()
  {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    // A call without a logged-in user returns false rather than failing.
    return currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount );
  }

  @Override
  public int getExecutionPriority()
  {
    return Integer.MAX_VALUE;
  }
}
