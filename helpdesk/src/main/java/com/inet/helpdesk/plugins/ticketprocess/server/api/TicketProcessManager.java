package com.inet.helpdesk.plugins.ticketprocess.server.api;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActiveProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessRef;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessProgress;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessSettings;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.ReaStepFieldProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.TicketAttributeActivity;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.TicketAttributeProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.TicketAttributeProcessActiveSettings;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.TicketAttributeProcessChildTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.TicketAttributeProcessIsOriginal;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.TicketAttributeProcessMainTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.TicketAttributeProcessStartDate;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.TicketAttributeProcessVisitedActivities;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.AccessDeniedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages ticket processes
 */
@InternalApi
public interface TicketProcessManager
{

  /** Internal action for applying processes to existing tickets */
  public static final int ACTION_APPLY_PROCESS = -19;
  /**
   * Internal action for showing transition ticket changer to change the current activity.
   * <b>Note:</b> The transition ticket changer has to be initialized by using {@link #EXT_ARG_TRANSITION_SUB_OPERATION} with {@code true}.
   */
  public static final int ACTION_CHANGE_ACTIVITY = -18;
  /** Internal action for finishing a process in a ticket */
  public static final int ACTION_FINISH_PROCESS = -34;
  /** Internal action for showing transition ticket changer to automatically move the token to the next activity */
  public static final int ACTION_PROCESS_MOVE_TO_NEXT_ACTIVITY = -36;
  /**
   * Internal action for showing transition ticket changer to change the active process. This is used when a process
   * state has multiple options which process should be the active process.
   * <b>Note:</b> The transition ticket changer has to be initialized by using {@link #EXT_ARG_TRANSITION_SUB_OPERATION} with {@code true}.
   */
  public static final int ACTION_CHANGE_ACTIVE_PROCESS = -37;

  /**
   * The TicketAttribute for the process of a ticket
   */
  @SuppressWarnings("unchecked")
  public static final TicketAttribute<TicketProcess> ATTRIBUTE_PROCESS = new TicketAttributeProcess();

  /**
   * The TicketAttribute to mark the first process of tickets (in case multiple can be started at the same time).
   */
  @SuppressWarnings("unchecked")
  public static final TicketAttribute<Boolean> ATTRIBUTE_ORIGINAL_PROCESS = new TicketAttributeProcessIsOriginal();

  /**
   * The id of the actual activity of this ticket
   */
  @SuppressWarnings("unchecked")
  public static final TicketAttribute<GUID> ATTRIBUTE_ACTIVITY = new TicketAttributeActivity();

  /**
   * Map of tokens with value as id of an child tickets
   */
  @SuppressWarnings("unchecked")
  public static final TicketAttribute<Map<GUID,Integer>> ATTRIBUTE_CHILD_TICKETS = new TicketAttributeProcessChildTickets();

  /**
   * The id of the main ticket of this process. Base for all child tickets
   */
  @SuppressWarnings("unchecked")
  public static final TicketAttribute<Integer> ATTRIBUTE_MAIN_TICKET =
          new TicketAttributeProcessMainTicket();

  /**
   * This case store all visited activities ids of a ticket
   */
  @SuppressWarnings("unchecked")
  public static final TicketAttribute<List<GUID>> ATTRIBUTE_VISITED_ACTIVITIES = new TicketAttributeProcessVisitedActivities();

  /**
   * The UTC start date of the process.
   */
  @SuppressWarnings("unchecked")
  public static final TicketAttribute<Long> ATTRIBUTE_PROCESS_START_DATE = new TicketAttributeProcessStartDate();

  /**
   * The attribute to store settings of the currently running process.
   */
  @SuppressWarnings("unchecked")
  TicketAttribute<TicketProcessSettings> ATTRIBUTE_ACTIVE_SETTINGS = new TicketAttributeProcessActiveSettings();

  /**
   * This REAStepField stores the current process of the ticket
   */
  @SuppressWarnings("unchecked")
  public static final ReaStepField<ProcessRef> REASTEP_FIELD_PROCESS = new ReaStepFieldProcess();

  public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.plugins.ticketprocess.server.internal.i18n.LanguageResources",
                                                          TicketProcessManager.class);

  /**
   * An extension argument which holds an {@link ActiveProcess}
   */
  @SuppressWarnings("LeakingThisInConstructor")
  public static final ExtensionArguments.ExtArg<ActiveProcess> EXT_ARG_PROCESS_TO_START = new ExtensionArguments.ExtArg<ActiveProcess>()
  {
    public String getKey()
    {
      return "ticketProcess";
    }

    public Class<ActiveProcess> getValueType()
    {
      return ActiveProcess.class;
    }

    @Override
    public ActiveProcess fromJson( String jsonData )
    {
      try
      {
        // Data that does not parse as an ActiveProcess is read again as a plain TicketProcess and
        // wrapped with empty settings, so JSON holding only a process definition still loads. If
        // that second parse also fails, its exception is thrown to the caller.
        return new Json().fromJson( jsonData, ActiveProcess.class );
      }
      catch ( JsonException ee )
      {
        // Receives the JSON fields that have no matching TicketProcess field. They are dropped
        // from the result and only reported in the debug log.
        Map<String, String> extraFieldsMap = new HashMap<>();
        TicketProcess p = new Json().fromJson( jsonData, TicketProcess.class, extraFieldsMap );
        // Logs nothing unless unknown fields were found and debug logging is on.
        if( !extraFieldsMap.isEmpty() && HDLogger.isDebug() )
        {
          String msg = String
              .format( "[TicketProcessManager] Could not deserialize all fields of attribute \"%s\". Json seems to be changed. Unknown fields are: %s ",
                       "ActiveProcess", extraFieldsMap.toString() );
          HDLogger.debug( msg );
        }
        // Empty settings stand in for the settings that the fallback format does not carry.
        return new ActiveProcess( p, new TicketProcessSettings( Collections.emptyMap() ) );
      }
    }

    @Override
    public String toJson( ActiveProcess value )
    {
      return new Json().toJson( value );
    }

    @Override
    public ActiveProcess copyValue( ActiveProcess value )
    {
      // Builds a new ActiveProcess wrapper from the value's definition and settings. A null value
      // throws NullPointerException here.
      return new ActiveProcess( value.getProcessDefinition(), value.getSettings() );
    }
  };

  /**
   * This extension argument can be used to check if the process is modified in the UI.
   */
  @SuppressWarnings("LeakingThisInConstructor")
  public static final ExtensionArguments.ExtArg<Boolean> EXT_ARG_PROCESS_TO_START_MODIFIED =
      new ExtensionArguments.JsonizableAndImmutableExtArg<Boolean>( "ticketProcessIsModified", Boolean.class )
      {
      };

  /**
   * An extension argument for operations that handle a process transition as a sub-operation of another operation.
   * <p>
   * The sub-operations are:
   * <ul>
   *   <li>{@link #ACTION_CHANGE_ACTIVITY}
   *   <li>{@link #ACTION_PROCESS_MOVE_TO_NEXT_ACTIVITY}
   *   <li>{@link #ACTION_CHANGE_ACTIVE_PROCESS}
   * </ul>
   * <p>
   * The value of this extension argument is a boolean indicating if the current operation is a sub-operation of another operation.
   */
  @SuppressWarnings("LeakingThisInConstructor")
  public static final ExtensionArguments.ExtArg<Boolean> EXT_ARG_TRANSITION_SUB_OPERATION = new ExtensionArguments.ExtArg<Boolean>()
  {
    public String getKey()
    {
      return "processTransitionSubOperation";
    }

    public Class<Boolean> getValueType()
    {
      return Boolean.class;
    }

    @Override
    public Boolean fromJson( String jsonData )
    {
      return new Json().fromJson( jsonData, Boolean.class );
    }

    @Override
    public String toJson( Boolean value )
    {
      return new Json().toJson( value );
    }

    @Override
    public Boolean copyValue( Boolean value )
    {
      // Boolean is immutable, so returning the same instance is a valid copy.
      return value;
    }
  };

  /**
   * A List of actions which are used for applying processes. They are allowed in any case.
   */
  public static final List<Integer> ALWAYS_ALLOWED_ACTIONS = new ArrayList<Integer>()
  {
    {
                                      // Ids listed here are removed from the choices offered by
                                      // getPossibleActionsWhichCanBeAllowed and
                                      // getPossibleActionsForTransition. -1 and -13 are also in
                                      // ACTIONS_DISALLOWED_FOR_TRANSITION.
                                      add( ACTION_FINISH_PROCESS );
                                      add( ACTION_CHANGE_ACTIVE_PROCESS );
                                      add( Actions.AKTION_AUTO_EMAIL );
                                      add( Actions.AKTION_DEADLINE_MAHNEN );
                                      add( Actions.AKTION_EMAIL_EMPFANGEN );
                                      add( Actions.AKTION_EMAIL_UNZUSTELLBAR );
                                      add( Actions.AKTION_ESKALIEREN );
                                      add( Actions.AKTION_STOPUHR );
                                      add( Actions.AKTION_VORLEGEN_TERMIN_ERREICHT );
                                      add( Actions.AKTION_BUENDELN );
                                      add( Actions.AKTION_ENTBUENDELN );
                                      add( Actions.ACTION_APPLY_FORM );
    }
  };

  /**
   * A List of actions which cannot be allowed when applying processes.
   */
  public static final List<Integer> ALWAYS_DISALLOWED_ACTIONS = new ArrayList<Integer>()
  {
  };

  /**
   * A List of actions which are not allowed to start/stop/or switch processes
   */
  public static final List<Integer> ALWAYS_DISALLOWED_ACTIONS_FOR_PARALLEL = new ArrayList<Integer>()
  {
    {
      // Starting, finishing or switching the active process are the actions kept out of parallel
      // use.
      add( ACTION_APPLY_PROCESS );
      add( ACTION_FINISH_PROCESS );
      add( ACTION_CHANGE_ACTIVE_PROCESS );
    }
  };

  /**
   * A List of actions which are not allowed for activity changes with
   * the transition operation.
   */
  public static final List<Integer> ACTIONS_DISALLOWED_FOR_TRANSITION = new ArrayList<Integer>()
  {
    {
      // Checked with contains inside getPossibleActionsForTransition. Internal ids also pass
      // through the isInternal check there.
      add( Actions.AKTION_QUICK_TICKET_ANWENDEN );
      add( Actions.AKTION_BUENDELN );
      add( Actions.AKTION_ENTBUENDELN );
      add( ACTION_APPLY_PROCESS );
      add( ACTION_FINISH_PROCESS );
      add( ACTION_CHANGE_ACTIVE_PROCESS );
    }
  };

  /**
   * The config value for the access level which should be set by default for new processes.
   * This is used if it not set in the process.
   */
  public static final ConfigKey CONFIG_DEFAULT_ADDITIONAL_ACCESS_LEVEL = new ConfigKey( "processDefaultAdditionalAccessLevel",
                                                                                        TicketProcess.AdditionalResourceAccess.NONE.name(),
                                                                                        TicketProcess.AdditionalResourceAccess.class );

  /*
   * The config value to get the access of this process (loads default value when process contains not access level)
   */
  public static final ConfigValue<TicketProcess.AdditionalResourceAccess> CONFIGVALUE_DEFAULT_ADDITIONAL_ACCESS_LEVEL =
      new ConfigValue<>( CONFIG_DEFAULT_ADDITIONAL_ACCESS_LEVEL );

  /**
   * The config value for the editable on application access level which should be set by default for new processes.
   * This is used if it not set in the process.
   */
  public static final ConfigKey CONFIG_DEFAULT_PROCESS_EDITABLE_ON_APPLICATION = new ConfigKey( "processDefaultEditableOnApplication",
                                                                                                "false",
                                                                                                Boolean.class );

  /*
   * The config value to get the editable on application setting (loads default value when process contains none)
   */
  public static final ConfigValue<Boolean> CONFIGVALUE_DEFAULT_PROCESS_EDITABLE_ON_APPLICATION =
      new ConfigValue<>( CONFIG_DEFAULT_PROCESS_EDITABLE_ON_APPLICATION );

  /**
   * Create process in database.
   * 
   * @param process the new process
   */
  void createProcess( TicketProcess process );

  /**
   * Create process in database.
   *
   * @param process the new process
   * @param parentFolder the parent folder
   */
  void createProcess( TicketProcess process, GUID parentFolder );

  /**
   * Update process.
   *
   * @param process processs to update
   * @return the result of the operation
   */
  UpdateProcessResult updateProcess( TicketProcess process );

  /**
   * Return the list of processes of the system.
   * 
   * @return the list of processes
   */
  List<TicketProcess> getProcesses();

  /**
   * Delete process from system.
   * 
   * @param processId process to delete
   * @return the result of the operation
   */
  UpdateProcessResult deleteProcess( GUID processId );

  /**
   * Get the process progress for a ticket.
   * 
   * @param ticketId ticket id
   * @return a TicketProcessProgress object
   */
  TicketProcessProgress getProgressFor( int ticketId );

  /**
   * Get a process.
   * 
   * @param processId ID of the process
   * @return the process or null if the process is not available.
   */
  TicketProcess getProcess( GUID processId );

  /**
   * Creates a map which can be used for the searchtag plugin to query tickets by process.
   * 
   * @return map for search tag
   */
  public @Nonnull
  Map<String, String> getSearchTagMapData();

  /**
   * Create folder.
   * 
   * @param folderName name
   * @param parent parent folder id
   * @return the id of the folder
   */
  GUID createFolder( GUID parent, String folderName );

  /**
   * Create folder with specified id.
   * 
   * @param id id to set
   * @param folderName name
   * @param parent parent folder id
   * @return the id of the folder
   */
  GUID createFolder( GUID parent, GUID id, String folderName );

  /**
   * Delete folder.
   * 
   * @param folderId id
   * @return is successful
   */
  boolean deleteFolder( GUID folderId );

  /**
   * Return root folder.
   * 
   * @return root folder
   */
  public @Nonnull
  TicketProcessFolder getRootFolder();

  /**
   * Get folder.
   * 
   * @param folderId id to get
   * @return the folder or null
   */
  public @Nullable
  TicketProcessFolder getFolder( GUID folderId );

  /**
   * Move a process to another folder. If folderId is null then the process is moved to the root folder.
   * 
   * @param processId The id of the process
   * @param folderId id of the folder
   */
  public void moveProcess( GUID processId, @Nullable GUID folderId );

  /**
   * Move/Rename a folder
   * 
   * @param folderId folder id to move
   * @param newParentId new parent folder id
   * @param newFolderName new folder name
   */
  public void moveFolder( GUID folderId, GUID newParentId, String newFolderName );

  /**
   * Get the current process of the ticket which is shown in the UI.
   *
   * @param ticket current ticket
   * @return the process or null
   * 
   */
  @SuppressWarnings( "resource" )
  public static @Nullable
  TicketProcess getProcessOfTicket( TicketVO ticket )
  {
    // Ticket processes are not attached to a slave but to the bundle-master
    if( ticket.isSlaveInBundle() )
    {
      // If the bundle master cannot be read because access is denied, the slave ticket itself is
      // used and its own attribute is returned.
      try
      {
        ticket = TicketManager.getReader().getTicket( ticket.getBundleID() );
      }
      catch ( AccessDeniedException e )
      {
        // ignore
      }
    }
    // Null when no process is applied to the (resolved) ticket.
    return ticket.getAttribute( ATTRIBUTE_PROCESS );
  }

  /**
   * Get the current active process of the ticket which is then used to show the process in the UI.
   * The active settings are used instead of the applied settings.
   *
   * @param ticket The ticket to get the active process of.
   * @return The active process or null if no process is applied
   */
  public static @Nullable
  ActiveProcess getActiveProcessOfTicket( TicketVO ticket )
  {
    // Ticket processes are not attached to a slave but to the bundle-master
    if( ticket.isSlaveInBundle() )
    {
      try
      {
        // The ticket is resolved to the bundle master here because the active settings below are
        // also read from it, not only the process.
        ticket = TicketManager.getReader().getTicket( ticket.getBundleID() );
      }
      catch ( AccessDeniedException e )
      {
        // ignore
      }
    }
    // The ticket is already resolved at this point, so the bundle check inside getProcessOfTicket
    // finds a non-slave ticket and leaves it as it is.
    TicketProcess process = getProcessOfTicket( ticket );
    if( process != null )
    {
      TicketProcessSettings settings = ticket.getAttribute( TicketProcessManager.ATTRIBUTE_ACTIVE_SETTINGS );
      // Missing active settings become empty settings, so a non-null result always carries
      // non-null settings.
      if( settings == null )
      {
        settings = new TicketProcessSettings( Collections.emptyMap() );
      }
      return new ActiveProcess( process, settings );
    }
    return null;
  }

  /**
   * Register client to receive notifications if the process of a ticket changes.
   * 
   * @param clientId id of the client
   */
  public void registerClientForAsyncUpdatesOfProcessesInTickets( String clientId );

  /**
   * Unregister client
   * 
   * @param clientId client id
   */
  public void unregisterClientForAsyncUpdatesOfProcessesInTickets( String clientId );

  /**
   * Registers a client to be notified about changes in a specific process.
   * 
   * @param clientId the unique identifier of the client that will receive the notifications.
   * @param processId the unique identifier of the process for which changes should be tracked.
   * @param ticketId the unique identifier of the ticket associated with the process.
   */
  public void registerClientForChangesInProcess( String clientId, String processId, int ticketId );

  /**
   * Unregisters a client from receiving change notifications for a specific process.
   * 
   * @param clientId the unique identifier of the client to unregister.
   * @param processId the unique identifier of the process from which to unregister.
   * @param ticketId the unique identifier of the ticket associated with the process.
   */
  public void unregisterClientForChangesInProcess( String clientId, String processId, int ticketId );

  /**
   * Unregister client from all changes
   *
   * @param clientId client id
   */
  public void unregisterClientForAllChanges( String clientId );

  /**
   * Get process progress for a client.
   * 
   * @param processId the id of the current process
   * @param ticketId the actual ticketId
   * @return ProgressTicketData - Map of positions and it's child tickets states
   */
  public TicketProcessProgress.ProgressTicketData getProgressTicketDataFor( int ticketId, GUID processId );

  /**
   * Get the current activity of the ticket which is shown in the UI.
   *
   * @param ticket current ticket
   * @return the activity or null
   */
  public static @Nullable
  Activity getActivityOfTicket( TicketVO ticket )
  {
    // Ticket processes are not attached to a slave but to the bundle-master
    if( ticket.isSlaveInBundle() )
    {
      try
      {
        ticket = TicketManager.getReader().getTicket( ticket.getBundleID() );
      }
      catch ( AccessDeniedException e )
      {
        // ignore
      }
    }

    TicketProcess process = getProcessOfTicket( ticket );
    if( process != null )
    {
      // The activity id stored on the ticket is resolved against the process definition, so both
      // must come from the same (resolved) ticket.
      return process.getActivity( ticket.getAttribute( ATTRIBUTE_ACTIVITY ) );
    }

    return null;
  }

  /**
   * Get all actions that are allowed in process transition operation.
   * 
   * @return list of related actions
   */
  public static List<ActionVO> getPossibleActionsForTransition()
  {
    List<ActionVO> actions = ActionManager.getInstance().getAll( true );
    // The order of checks matters. The ids in the first case group are kept before any other check
    // runs, even though most of them are also in ALWAYS_ALLOWED_ACTIONS or may be internal.
    actions.removeIf( action -> {
        switch ( action.getId() )
        {
          case Actions.ACTION_APPLY_FORM:
          case Actions.AKTION_VORLEGEN_TERMIN_ERREICHT:
          case Actions.AKTION_EMAIL_EMPFANGEN:
          case Actions.AKTION_DEADLINE_MAHNEN:
          case Actions.AKTION_ESKALIEREN:
            // always valid
            return false;
          default:
            // Every other internal action is dropped.
            if( action.isInternal() )
            {
              return true;
            }
            // All other always-allowed actions are dropped as transition choices, together with
            // the actions listed in ACTIONS_DISALLOWED_FOR_TRANSITION.
            if( ALWAYS_ALLOWED_ACTIONS.contains( action.getId() ) )
            {
              return true;
            }
            if( ACTIONS_DISALLOWED_FOR_TRANSITION.contains( action.getId() ) )
            {
              return true;
            }
        }
      return false;
    } );
    return actions;
  }

  /**
   * Get all actions that are allowed to be selected for a process plan.
   *
   * @return list of related actions
   */
  public static List<ActionVO> getPossibleActionsWhichCanBeAllowed()
  {
    // The list from getAll is filtered in place with removeIf, and that same list is returned.
    List<ActionVO> actions = ActionManager.getInstance().getAll( true );
    actions.removeIf( action -> {
      // remove always allowed actions
      if ( ALWAYS_ALLOWED_ACTIONS.contains( action.getId() ) )
      {
        return true;
      }
      // remove always disallowed actions
      if ( ALWAYS_DISALLOWED_ACTIONS.contains( action.getId() ) )
      {
        return true;
      }

      switch ( action.getId() )
      {
        // The activity-moving actions and the ids -32 and 4 are never selectable for a process
        // plan.
        case ACTION_PROCESS_MOVE_TO_NEXT_ACTIVITY:
        case Actions.AKTION_AUTO_BEENDEN:
        case ACTION_CHANGE_ACTIVITY:
        case Actions.AKTION_ANFRAGEN:
          return true;
      }
      return false;
    } );
    return actions;
  }

  /**
   * A list of allowed actions per default (checkbox is selected in UI).
   *
   * @return list of default allowed actions
   */
  public static List<ActionVO> getDefaultAllowedActions()
  {
    // Starts from the selectable actions, so the default selection is always a subset of what can
    // be allowed.
    List<ActionVO> actions = getPossibleActionsWhichCanBeAllowed();
    actions.removeIf( action -> {
      // Only these ids, closed or deleted statuses, and the statuses 150 and 260 are left
      // unchecked by default. Every other selectable action is checked.
      switch ( action.getId() )
      {
        // the following actions should not be allowed by default
        case Actions.AKTION_TERMIN_ENTFERNEN:
        case ACTION_APPLY_PROCESS:
        case Actions.AKTION_WIEDERVORLEGEN:
        case Actions.AKTION_BEENDEN:
        case Actions.AKTION_LOESCHEN:
        case Actions.AKTION_UEBERNEHMEN:
        case Actions.AKTION_TERMIN_VEREINBAREN:
          return true;
      }
      // don't allow any closing action
      if( Status.isClosedOrDeletedStatus( action.getStatusID() ) )
      {
        return true;
      }
      // don't allow the statuses 150 and 260
      if( action.getStatusID() == Status.WIEDERVORLAGE || action.getStatusID() == Status.TERMINVEREINBART )
      {
        return true;
      }

      return false;
    } );
    return actions;
  }

  /**
   * Get all actions that are allowed to be selected for a process plan which requires parallel tickets.
   *
   * @return list of related actions
   */
  public static List<ActionVO> getPossibleActionsForClosingParallelTickets()
  {
    List<ActionVO> actions = ActionManager.getInstance().getAll( true );
    // The order is: internal actions first, then id -32, then the status. Only non-internal
    // actions whose target status is closed or deleted remain.
    actions.removeIf( action -> {
      // remove internal actions
      if( action.isInternal() )
      {
        return true;
      }
      switch ( action.getId() )
      {
        case Actions.AKTION_AUTO_BEENDEN:
          return true;
      }
      // only allow closing actions
      return !Status.isClosedOrDeletedStatus( action.getStatusID() );
    } );
    return actions;
  }

  /**
   * A list of actions which can be allowed for automatic transitions in auto-actions processes.
   *
   * @return List of allowed actions
   */
  public static List<Integer> getActionsWhichCanBeAllowedForAutoTransition()
  {
    List<ActionVO> actions = ActionManager.getInstance().getAll( true );
    // Each action is kept (false) or removed (true) by the first rule that matches, so the order
    // of the checks below decides the result.
    actions.removeIf( action -> {
      // always allow special action for auto transitions
      if( action.getId() == ACTION_PROCESS_MOVE_TO_NEXT_ACTIVITY )
      {
        return false;
      }
      // disallow internal actions
      if( action.isInternal() )
      {
        return true;
      }
      // keep actions with closed statuses
      if( Status.isClosedOrDeletedStatus( action.getStatusID() ) )
      {
        return false;
      }
      switch ( action.getId() )
      {
        // These ids are kept regardless of their status.
        case Actions.AKTION_REAKTIVIEREN:
        case Actions.AKTION_BEARBEITEN:
        case Actions.AKTION_UEBERNEHMEN:
          return false;
      }
      // keep custom actions unless their status is 211
      if( action.istCustomAction() && action.getStatusID() != Status.EMAIL_GESENDET )
      {
        return false;
      }
      return true;
    } );
    // Only the action ids are returned, not the ActionVO objects.
    return actions.stream().map( FieldVO::getId ).collect( Collectors.toList() );
  }

  /**
   * The result of a TicketProcessManager.updateProcess(...)
   */
  public static class UpdateProcessResult
  {

    private boolean synchronous;

    private int numOfTickets;

    private boolean noIncompatibleProcessesFound;

    private CompletableFuture<GUID> future;

    /**
     * Asynchronous result: synchronous is false and noIncompatibleProcessesFound is always true.
     * The future is completed by the caller's update work.
     */
    public UpdateProcessResult( int numOfTickets, CompletableFuture<GUID> future )
    {
      super();
      this.future = future;
      this.synchronous = false;
      this.numOfTickets = numOfTickets;
      this.noIncompatibleProcessesFound = true;
    }

    /**
     * Synchronous result: numOfTickets stays 0 and future stays null, so callers must check
     * isSynchronous before using getFuture.
     */
    public UpdateProcessResult( boolean noIncompatibleProcessesFound )
    {
      super();
      this.synchronous = true;
      this.noIncompatibleProcessesFound = noIncompatibleProcessesFound;
    }

    /**
     * @return the synchronous
     */
    public boolean isSynchronous()
    {
      return synchronous;
    }

    /**
     * @return the numOfTickets
     */
    public int getNumOfTickets()
    {
      // Always 0 for a synchronous result.
      return numOfTickets;
    }

    /**
     * @return the noIncompatibleProcessesFound
     */
    public boolean isNoIncompatibleProcessesFound()
    {
      return noIncompatibleProcessesFound;
    }

    /**
     * @return the future
     */
    public CompletableFuture<GUID> getFuture()
    {
      // Null for results built with the synchronous constructor.
      return future;
    }

  }
}
