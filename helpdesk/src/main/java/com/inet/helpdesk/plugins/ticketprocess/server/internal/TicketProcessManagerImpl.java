/*
 * Keeps ticket process definitions in an in-memory cache backed by TicketProcessPersistence,
 * arranges them in a tree of MutableProcessFolder, and computes progress views for tickets that
 * run those processes. Process and folder methods call initializeLazy first. It loads processes
 * and folders once, repairs folder membership and then initializes the ProcessTicketUpdater.
 * Mutating methods are synchronized on the instance: they write to persistence, update the cache
 * and clear the cached search-tag map. Updates and deletions go to the updater, and updates also
 * rewrite quick tickets that start the changed process. Progress is built by walking the activity
 * graph recursively, and it is pushed over WebSocket to registered clients when a ticket event
 * touches a process ticket.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSlaveForEnduser;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableActionDataVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ActivityTransitionAction;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessTools;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActiveProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessTicketData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessProgress;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessProgress.ProgressSegment;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessProgress.ProgressState;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessProgress.ProgressTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessProgress.ProgressTicketData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.validation.ProcessAnalyser;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.http.ClientMessageException;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This class provided access to read, create, update and delete ticket processes.
 *
 */
public class TicketProcessManagerImpl implements TicketProcessManager {

  /**
   * Static singleton INSTANCE of TicketProcessManagerImpl.
   */
  public static final TicketProcessManagerImpl INSTANCE = new TicketProcessManagerImpl();

  /**
   * Process GUID to definition. initializeLazy replaces this map with the result of
   * persistence.loadProcesses(), so readers must call initializeLazy before using it.
   */
  private Map<GUID, TicketProcess> cache = new ConcurrentHashMap<>();

  /**
   * Stores process definitions and folders; every mutation here is written through it before or
   * alongside the in-memory change.
   */
  private TicketProcessPersistence persistence = new TicketProcessPersistence();
  /**
   * Applies process updates and deletions to tickets and keeps the WebSocket clients for
   * asynchronous updates; initializeLazy initializes it with this manager once loading is done.
   */
  private ProcessTicketUpdater updater = new ProcessTicketUpdater();

  /**
   * Volatile so the unsynchronized first check in initializeLazy sees true only after cache and
   * rootFolder were assigned under the lock.
   */
  private volatile boolean initialized;

  /**
   * Lazily built map from lower-case process name to the name as stored; null means it must be
   * rebuilt, so every create, update, delete and load sets it to null.
   */
  private Map<String, String> searchTagDataMap;

  /**
   * Root of the folder tree; deleteFolder and moveFolder refuse to remove or move it, and
   * processes found in no folder are added to it during initialization.
   */
  private MutableProcessFolder rootFolder;


  /**
   * initializeLazy must run first because rootFolder stays null until the folders are loaded.
   */
  @Override
  public void createProcess( TicketProcess process ) {
    initializeLazy();
    createProcess( process, rootFolder.getId() );
  }

  /**
   * Synchronized so the existence check, the name check and the folder update cannot interleave
   * with other mutating calls.
   */
  @Override
  public synchronized void createProcess( TicketProcess process, GUID folderId ) {
    initializeLazy();
    // Process IDs must be unique; an existing ID is rejected instead of being overwritten.
    if( getProcess( process.getId() ) != null ) {
      throw new IllegalArgumentException( "Process exists already, use update() to update it: " + process.getId() );
    }

    // Names only need to be unique inside the target folder, so the same name may exist in another
    // folder; a missing folder ends here with a NullPointerException.
    checkDuplicateProcessName( process, rootFolder.find( folderId ) );

    MutableProcessFolder processFolder = rootFolder.find( folderId );
    Objects.requireNonNull( processFolder, MSG.getMsg( "validation.folder.doesNotExist", folderId ) );
    // The folder gets the new ID and is persisted before the process itself is stored and cached.
    processFolder.getProcesses().add( process.getId() );
    persistence.updateFolder( processFolder );
    persistence.createProcess( process );
    cache.put( process.getId(), process );
    // The new name must appear in the search tags, so the map is rebuilt on its next read.
    searchTagDataMap = null;
    ProcessEventLog.ProcessAdded.log( process );
  }

  /**
   * Only process IDs listed in the target folder are checked, and IDs without a cache entry are
   * skipped. The comparison ignores case and excludes the process itself. Example: with
   * "Onboarding" in the folder, creating "onboarding" throws, but updating the "Onboarding"
   * process under its own ID passes.
   */
  private void checkDuplicateProcessName( TicketProcess process, MutableProcessFolder targetFolder ) {
    Objects.requireNonNull( targetFolder, MSG.getMsg( "validation.folder.doesNotExist", "" ) );
    for( GUID pId : targetFolder.getProcesses() ) {
      TicketProcess p = cache.get( pId );
      if( p == null ) {
        continue;
      }

      if( !process.getId().equals( p.getId() ) && p.getName().equalsIgnoreCase( process.getName() ) ) {
        throw new ClientMessageException( MSG.getMsg( "validation.process.uniquename", process.getName() ) );
      }
    }
  }

  /**
   * Rejected while the server is still vetoed, because the updater then rewrites tickets that use
   * the process.
   */
  @Override
  public synchronized UpdateProcessResult updateProcess( TicketProcess process ) {
    assertServerIsInitialized();
    initializeLazy();
    TicketProcess oldProcess = getProcess( process.getId() );
    if( oldProcess == null ) {
      throw new IllegalArgumentException( "Process does not exists, use create() to add it: " + process.getId() );
    }
    // An equal definition returns success at once, with no persistence write, ticket update, quick
    // ticket change or log entry.
    if( oldProcess.equals( process ) ) {
      // a user tries to update a process with unchanged values
      return new UpdateProcessResult( true ); // nothing to do
    }

    // The name check uses the folder that currently holds the process, so a rename cannot clash
    // with a sibling.
    checkDuplicateProcessName( process, rootFolder.findProcess( process.getId() ) );

    persistence.updateProcess( process );
    cache.put( process.getId(), process );
    searchTagDataMap = null;
    // The cache already holds the new definition when the updater runs, so lookups made during the
    // ticket update see it; its result is what the caller gets.
    UpdateProcessResult result = updater.runUpdate( process.getId(), true, process );
    updateProcessInQuickTickets( process );

    // The old name is passed so that the log can show renames.
    ProcessEventLog.ProcessChanged.log( process, oldProcess.getName() );

    return result;
  }

  /**
   * Does nothing unless the quickticket plugin is loaded. The privileged scope lets it read and
   * update every quick ticket regardless of the calling user.
   */
  private void updateProcessInQuickTickets( TicketProcess process ) {
    if( !ServerPluginManager.getInstance().isPluginLoaded( "quickticket" ) ) {
      return;
    }
    try( UserAccountScope s = UserAccountScope.createPrivileged() ) {
      QuickTicketManager qtManager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );
      // Unique ID of the apply-process action; only action entries with this ID can carry a
      // process to start.
      String actionIdStartProcess = ActionManager.getInstance().get( TicketProcessManager.ACTION_APPLY_PROCESS ).getUniqueID();
      for( GUID qtID : qtManager.getAllQuickTicketIDs() ) {
        QuickTicketVO qt = qtManager.getQuickTicket( qtID );
        if( qt == null ) {
          continue;
        }
        // Working copy of the action list; the stream below iterates the quick ticket's own list
        // while replacements go into this copy.
        List<ApplicableActionDataVO> actionsData = new ArrayList<>( qt.getActionsData() );
        // AtomicBoolean because the lambda below cannot assign a local variable.
        AtomicBoolean modified = new AtomicBoolean( false );
        qt.getActionsData()
          .stream()
          .filter( aadvo -> aadvo.getUniqueActionID().equals( actionIdStartProcess ) )
          .filter( aadvo -> {
            ActiveProcess p = aadvo.getExtensionArguments().get( TicketProcessManager.EXT_ARG_PROCESS_TO_START );
            Boolean customized = aadvo.getExtensionArguments().get( EXT_ARG_PROCESS_TO_START_MODIFIED );
            // Only entries whose stored process has the same ID and which are not flagged as
            // customized via EXT_ARG_PROCESS_TO_START_MODIFIED follow the new definition;
            // customized entries keep their own copy.
            return p != null && p.getProcessDefinition().getId().equals( process.getId() ) && !Boolean.TRUE.equals( customized );
          } )
          .forEach( aadvo -> {
            ActiveProcess p = aadvo.getExtensionArguments().get( TicketProcessManager.EXT_ARG_PROCESS_TO_START );
            ExtensionArguments args = aadvo.getExtensionArguments();
            // The new definition is wrapped in a new ActiveProcess that keeps the settings stored
            // with the old entry.
            args.put( TicketProcessManager.EXT_ARG_PROCESS_TO_START, new ActiveProcess( process, p.getSettings() ) );
            ApplicableActionDataVO newVo = ApplicableActionDataVO.create(
              aadvo.getUniqueActionID(), aadvo.getReaStepData(), aadvo.getReaStepText(),
              args );
            // indexOf finds the first entry equal to the original, and the rebuilt entry replaces
            // it at that position.
            actionsData.set( actionsData.indexOf( aadvo ), newVo );
            modified.set( true );
          } );
        // The quick ticket is rewritten only when at least one entry was replaced, with all its
        // other values carried over.
        if( modified.get() ) {
          qtManager.updateQuickTicket( QuickTicketVO.create( qt.getID(), qt.getQuickTicketName(), qt.getTicketData(),
                                                             qt.getExtensionArguments(), actionsData ) );
        }
      }
    }
  }

  /**
   * Returns a new list, so later changes to the cache do not show in it.
   */
  @Override
  public List<TicketProcess> getProcesses() {
    initializeLazy();
    return new ArrayList<>( cache.values() );
  }

  @Override
  public TicketProcess getProcess( GUID id ) {
    initializeLazy();
    return cache.get( id );
  }

  /**
   * The process is removed first, then taken out of the folder that held it, and that folder is
   * persisted.
   */
  @Override
  public synchronized UpdateProcessResult deleteProcess( GUID id ) {
    assertServerIsInitialized();
    initializeLazy();
    UpdateProcessResult result = deleteProcessOnly( id );

    MutableProcessFolder processFolder = rootFolder.removeProcess( id );
    persistence.updateFolder( processFolder );
    return result;
  }

  /**
   * The persistence removal runs even for an unknown ID. Without a cached process the updater and
   * the log are skipped and the result is success.
   */
  private UpdateProcessResult deleteProcessOnly( GUID id ) {
    persistence.removeProcess( id );
    TicketProcess process = cache.remove( id );
    searchTagDataMap = null;

    if( process != null ) {
      // false tells the updater the process is gone; the removed definition is passed along for
      // it.
      UpdateProcessResult result = updater.runUpdate( id, false, process );
      ProcessEventLog.ProcessDeleted.log( process );
      return result;
    }
    return new UpdateProcessResult( true );
  }

  /**
   * Returns null when the ticket or its process cannot be found. The process is taken from the
   * ticket as read, before a bundle slave is swapped for its master.
   */
  @Override
  public TicketProcessProgress getProgressFor( int ticketId ) {
    TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
    if( ticket == null ) {
      return null;
    }
    TicketProcess process = TicketProcessManager.getProcessOfTicket( ticket );
    if( process == null ) {
      return null;
    }

    // For a bundle slave the activity and visited activities are read from the bundle master,
    // except for the end-user slave view.
    if( ticket.isSlaveInBundle() && !( ticket instanceof TicketVOSlaveForEnduser ) ) {
      ticket = TicketManager.getReader().getTicket( ticket.getBundleID() );
    }

    Activity activity = TicketProcessManager.getActivityOfTicket( ticket );
    List<GUID> visitedActivities = getVisitedActivitiesOfTicket( ticket );
    Activity start = process.getStart();
    // A ticket with a main-ticket attribute is a parallel sub ticket and gets a single progress
    // line starting at its parallel ticket's start activity.
    boolean isSubTicket = ticket.getAttribute( ATTRIBUTE_MAIN_TICKET ) != null;

    if( isSubTicket ) {
      // Read with the system reader because the user may not be able to read the main ticket,
      // which holds the child ticket map.
      TicketVO processMain = TicketManager.getReaderForSystem().getTicket( (int)ticket.getAttribute( ATTRIBUTE_MAIN_TICKET ) );
      GUID parallelId = null;
      String name = null;
      Map<GUID, Integer> childTickets = processMain.getAttribute( ATTRIBUTE_CHILD_TICKETS );
      // Finds which parallel ticket definition spawned this sub ticket. If none matches, start
      // stays the process start and parallelId and name stay null.
      for( Entry<GUID, Integer> en : childTickets.entrySet() ) {
        if( en.getValue().intValue() == ticket.getID() ) {
          start = process.getParallelTicket( en.getKey() ).getStart();
          parallelId = en.getKey();
          name = process.getParallelTicket( en.getKey() ).getName();
          break;
        }
      }
      // A missing visited list is treated as empty, so no completed branch can be followed.
      List<ProgressSegment> findPath = findPath( start, activity, new HashSet<>(), ticket,
                                                 visitedActivities == null ? Collections.emptyList() : visitedActivities,
                                                 new ActivityTransition( start, 4 ), process );
      ProgressTicket progressTicket = new ProgressTicket( ticket.getID(), parallelId, findPath, true,
                                                          Status.isClosedOrDeletedStatus( ticket.getStatusID() ), name );
      return new TicketProcessProgress( progressTicket, ticket );
    }

    // The first segment of the main path is labeled with the apply-process action, which started
    // the process.
    List<ProgressSegment> mainPath = findPath( start, activity, new HashSet<>(), ticket,
                                               visitedActivities == null ? Collections.emptyList() : visitedActivities,
                                               new ActivityTransition( start, TicketProcessManager.ACTION_APPLY_PROCESS ), process );

    // Adds one entry per parallel ticket definition: started sub tickets show their real progress
    // and the others show a preview from their start activity.
    List<ProgressTicket> childProgress = new ArrayList<>( process.getParallelTickets().size() );
    Map<GUID, Integer> childTickets = ticket.getAttribute( ATTRIBUTE_CHILD_TICKETS );
    if( childTickets == null ) {
      childTickets = Collections.emptyMap();
    }

    for( ParallelTicket pt : process.getParallelTickets() ) {
      Integer subTicketId = childTickets.get( pt.getId() );
      if( subTicketId == null ) {
        ProgressTicket progressTicket = progress_notYetStartedTicket( ticket, process, pt );
        childProgress.add( progressTicket );
      } else {
        ProgressTicket progressTicket = progress_startedTicket( process, pt, subTicketId.intValue() );
        childProgress.add( progressTicket );
      }
    }

    // A null result from the action checker means the change-active-process action is allowed on
    // this ticket.
    boolean canBeChangedWhenActive = TicketManager.getTicketActionChecker().checkAction(
      ActionManager.getInstance().get( TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS ), ticket.getID() ) == null;
    return new TicketProcessProgress( new ProgressTicket( ticket.getID(), mainPath, process.getName() ),
                                      ticket, childProgress, canBeChangedWhenActive );
  }

  /**
   * Progress of a parallel ticket which was already started.
   */
  private ProgressTicket progress_startedTicket( TicketProcess process, ParallelTicket pt, int subTicketId ) {
    // Stays true unless the current user cannot read the sub ticket.
    boolean accessible = true;
    TicketVO child;
    List<ProgressSegment> childSegments;
    // The current user's reader throws AccessDeniedException when the sub ticket is hidden; the
    // catch then reads only the status with the system reader and shows a single placeholder
    // segment.
    try {
      child = TicketManager.getReader().getTicket( subTicketId );
      // The child's current activity comes from its own activity attribute and is looked up in the
      // process definition.
      Activity childActivity = process.getActivity( child.getAttribute( ATTRIBUTE_ACTIVITY ) );
      Activity childStart = pt.getStart();
      List<GUID> childVisitedActivities = child.getAttribute( TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES );
      childSegments = findPath( childStart, childActivity, new HashSet<>(), child,
                                childVisitedActivities == null ? Collections.emptyList() : childVisitedActivities,
                                new ActivityTransition( childStart, 4 ), process );
    } catch( AccessDeniedException noaccess ) {
      accessible = false;
      child = TicketManager.getReaderForSystem().getTicket( subTicketId );
      String message;
      if( Status.isClosedOrDeletedStatus( child.getStatusID() ) ) {
        message = MSG.getMsg( "progress.inaccessible.finished" );
      } else {
        message = MSG.getMsg( "progress.inaccessible.started" );
      }
      childSegments = Collections.singletonList( ProgressSegment.createForInaccessibleTicket( message ) );
    }

    ProgressTicket progressTicket = new ProgressTicket( subTicketId, pt.getId(), childSegments, accessible,
                                                        Status.isClosedOrDeletedStatus( child.getStatusID() ),
                                                        pt.getName() );
    return progressTicket;
  }

  /**
   * Preview of a parallel ticket that has not been created yet. With active set to null, findPath
   * marks every activity OPEN. The latest start time comes from the settings of the main ticket's
   * active process.
   */
  private ProgressTicket progress_notYetStartedTicket( TicketVO ticket, TicketProcess process, ParallelTicket pt ) {
    Activity childStart = pt.getStart();
    ActiveProcess activeProcess = TicketProcessManager.getActiveProcessOfTicket( ticket );
    List<ProgressSegment> childSegments;
    boolean accessible = true;
    List<String> startConditions;

    // When the process grants no automatic resource access and a ticket built from the start data
    // would not be visible to the current user, the preview is replaced by a placeholder with no
    // start conditions.
    if( process.getAutoResourceAccess() == TicketProcess.AdditionalResourceAccess.NONE
        && !willParallelTicketBeAccessible( pt, ticket ) ) {
      accessible = false;
      // remaining tickets are not startable for customer
      String message = MSG.getMsg( "progress.inaccessible.notstarted" );
      childSegments = Collections.singletonList( ProgressSegment.createForInaccessibleTicket( message ) );
      startConditions = Collections.emptyList();
    } else {
      childSegments = findPath( childStart, null, new HashSet<>(), null, Collections.emptyList(),
                                new ActivityTransition( childStart, 4 ), process );
      startConditions = buildStartConditionsString( pt, ticket );
    }

    ProgressTicket progressTicket = new ProgressTicket( pt.getId(), startConditions, childSegments, accessible,
                                                        pt.getName(),
                                                        activeProcess.getSettings()
                                                                     .getParallelTicketLatestStarts()
                                                                     .get( pt.getId() ) );
    return progressTicket;
  }

  /**
   * Each start condition becomes one display string, evaluated against a snapshot of the main
   * ticket's current state.
   */
  private List<String> buildStartConditionsString( ParallelTicket pt, TicketVO ticket ) {
    List<String> result = new ArrayList<>( pt.getStartCondition().size() );
    TicketProcess process = TicketProcessManager.getProcessOfTicket( ticket );

    ProcessTickets tickets = ProcessTickets.createOldSnapshot( ticket );
    for( ProcessCondition<?> condition : pt.getStartCondition() ) {
      String displayString = condition.getDisplayString( process, tickets );
      result.add( displayString );
    }
    return result;
  }

  /**
   * Builds an in-memory ticket from the parallel start activity's incoming ticket data and asks
   * the permission checker whether the current user would have any access to it.
   */
  private boolean willParallelTicketBeAccessible( ParallelTicket pt, TicketVO ticket ) {
    MutableTicketData ticketData = ProcessTools.processDataToMutableTicketData( pt.getStart().getIncomingTicketData(),
                                                                                () -> ProcessTickets
                                                                                  .createOldSnapshot( ticket ) );

    // fill all attributes required to run permission check
    int ticketID = Integer.MAX_VALUE - 7;
    // Sets only the attributes the permission check needs; the bundle and initial step IDs use the
    // same synthetic ticket ID.
    MutableTicketAttributes attrs = new MutableTicketAttributes();
    attrs.put( Tickets.ATTRIBUTE_BUNDLE_ID, ticketID );
    // When the start data sets a resource, a dispatching step and status 100 are added; otherwise
    // status 0 is used.
    if( ticketData.get( Tickets.FIELD_RESOURCE_GUID ) != null ) {
      attrs.put( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID, ticketID );
      attrs.put( Tickets.ATTRIBUTE_STATUS_ID, 100 );
    } else {
      attrs.put( Tickets.ATTRIBUTE_STATUS_ID, 0 );
    }
    attrs.put( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID, ticketID );
    // The ticket is never stored; it exists only for the permission check below.
    TicketVOSingle dummy = TicketVOSingle.create( ticketID, attrs, ticketData );

    TicketPermissionContext ticketPermissionInfo = TicketManager.getTicketPermissionChecker()
                                                                .getTicketPermissionInfo( dummy );
    return ticketPermissionInfo.hasAnyAccessToTicket();
  }

  /**
   * Resolves the start activity's incoming data against a snapshot of the main ticket. The owner,
   * when set, is resolved to an account. The default values manager then fills defaults for a new
   * ticket, using the start text.
   */
  private MutableTicketData collectTicketData( ParallelTicket pt, TicketVO ticket ) {
    ProcessTickets processTickets = ProcessTickets.createOldSnapshot( ticket );
    ProcessTicketData ticketData = pt.getStart().getIncomingTicketData();
    MutableTicketData data = ProcessTools.processDataToMutableTicketData( ticketData,
                                                                          () -> processTickets );
    ReaStepTextVO ticketText = pt.getStart().getTicketText();
    UserAccount owner = null;
    if( data.get( Tickets.FIELD_OWNER_GUID ) != null ) {
      owner = UserManager.getInstance().getUserAccount( data.get( Tickets.FIELD_OWNER_GUID ) );
    }
    ServerPluginManager.getInstance().getSingleInstance( DefaultValuesManager.class )
                       .setDefaultValuesForNewTicket( ticketText, data, owner );
    return data;
  }

  /**
   * Preview data for a parallel ticket before it exists. Returns null when the main ticket has no
   * process or the parallel ticket ID is not part of it.
   */
  @Override
  public ProgressTicketData getProgressTicketDataFor( int mainTicketId, GUID parallelTicketId ) {
    TicketVO ticket = TicketManager.getReader().getTicket( mainTicketId );
    TicketProcess process = TicketProcessManager.getProcessOfTicket( ticket );
    if( process == null ) {
      return null;
    }
    ParallelTicket pt = process.getParallelTicket( parallelTicketId );
    if( pt == null ) {
      return null;
    }

    MutableTicketData data = collectTicketData( pt, ticket );
    // A classification is always present in the preview, defaulting to 0 when the start data sets
    // none.
    if( !data.containsKey( Tickets.FIELD_CLASSIFICATION_ID ) ) {
      data.put( Tickets.FIELD_CLASSIFICATION_ID, 0 );
    }
    MutableTicketAttributes attribs = new MutableTicketAttributes();
    attribs.put( Tickets.ATTRIBUTE_ATTACHMENTS, Boolean.FALSE );
    attribs.put( Tickets.ATTRIBUTE_AUTOESCALATED, Boolean.FALSE );
    // Follows the same resource rule as willParallelTicketBeAccessible: with a resource there is
    // dispatching step 0 and status 100, without one the dispatching step is null and the status
    // is 0.
    attribs.put( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID, data.get( Tickets.FIELD_RESOURCE_GUID ) != null ? 0 : null );
    attribs.put( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID, 1 );
    // Inquiry and last-changed times are the time of the preview.
    attribs.put( Tickets.ATTRIBUTE_INQUIRY_DATE, System.currentTimeMillis() );
    attribs.put( Tickets.ATTRIBUTE_ITIL_COUNT, 0 );
    attribs.put( Tickets.ATTRIBUTE_LAST_CHANGED, System.currentTimeMillis() );
    attribs.put( Tickets.ATTRIBUTE_STATUS_ID, data.get( Tickets.FIELD_RESOURCE_GUID ) != null ? 100 : 0 );
    attribs.put( Tickets.ATTRIBUTE_SUM_TIME, 0 );

    return new ProgressTicketData( data, attribs, pt.getStart().getTicketText() );
  }

  /**
   * Visited activities of a bundle slave are read from its bundle master when the user can read
   * it; otherwise the slave's own value is used. The result may be null, which callers replace
   * with an empty list.
   */
  public static List<GUID> getVisitedActivitiesOfTicket( TicketVO ticket ) {
    if( ticket.isSlaveInBundle() ) {
      try {
        // visitedActivities may be located in the bundle master ticket
        ticket = TicketManager.getReader().getTicket( ticket.getBundleID() );
      } catch( AccessDeniedException noaccess ) {
        // use old result
      }
    }
    return ticket.getAttribute( TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES );
  }

  /**
   * Built once from all cached processes and kept as an unmodifiable map until a change sets the
   * field back to null. Example: "Onboarding" is stored as "onboarding" → "Onboarding". Names that
   * differ only in case share one key, and the process visited last wins.
   */
  @Nonnull
  @Override
  public synchronized Map<String, String> getSearchTagMapData() {
    Map<String, String> map = searchTagDataMap;
    if( map == null ) {
      initializeLazy();
      map = new HashMap<>();
      for( TicketProcess process : cache.values() ) {
        String name = process.getName();
        map.put( name.toLowerCase(), name );
      }
      searchTagDataMap = map = Collections.unmodifiableMap( map );
    }
    return map;
  }

  /**
   * Recursively builds the segment list from activity a. State is OPEN when no active activity is
   * being searched, PROCESSING when a is the active one, and DONE otherwise, so activities passed
   * before the active one count as finished. A null result tells the caller to drop this branch.
   */
  @SuppressWarnings( "unchecked" )
  private List<ProgressSegment> findPath( Activity a, Activity active, Set<GUID> alreadyAccessed, TicketVO ticket,
                                          List<GUID> visitedActivities, ActivityTransition transition,
                                          TicketProcess process ) {
    ProgressState state = active == null
      ? ProgressState.OPEN
      : active == a
        ? ProgressState.PROCESSING
        : ProgressState.DONE;

    // Everything after the active activity is future work, so the rest of the walk runs with no
    // active target and yields OPEN segments.
    if( state == ProgressState.PROCESSING ) {
      active = null; // search for the best path
    }

    List<ProgressSegment> path = new ArrayList<>();
    // The transition's action supplies the segment label; without it the branch ends with an empty
    // path.
    ActionVO action = ActionManager.getInstance().get( transition.getActionid() );
    if( action == null ) {
      // this should not happen, the process needs an update
      return path;
    }

    String actionLabel = ActivityTransitionAction.generateLabelIfEmpty( action, transition,
                                                                        ProcessTools.startActivityOfBranchHoldingActivity( a.getId(), process ) );

    // In future parts, a transition that closes the ticket ends the branch with a dummy segment,
    // and a reactivate transition discards the whole branch.
    if( state == ProgressState.OPEN ) {
      if( Status.isClosedOrDeletedStatus( action.getStatusID() ) ) {
        path.add( ProgressSegment.createDummy( actionLabel ) );
        return path;
      }
      if( action.getId() == Actions.AKTION_REAKTIVIEREN ) {
        return null;
      }
    }

    // A finish activity ends the branch. An activity already seen on this branch becomes a
    // back-link segment, which stops loops.
    if( a.getType() == Activity.Type.FinishProcess ) {
      path.add( ProgressSegment.createDummy( actionLabel ) );
      return path;
    } else if( alreadyAccessed.contains( a.getId() ) ) {
      path.add( new ProgressSegment( a, state, true, actionLabel ) );
      return path;
    }
    alreadyAccessed.add( a.getId() );
    // If the ticket is already closed, the active activity is shown as done and nothing after it
    // is explored.
    if( state == ProgressState.PROCESSING && ticket != null
        && Status.isClosedOrDeletedStatus( ticket.getStatusID() ) ) {
      state = ProgressState.DONE; // Flow must be stoped, because ticket is closed yet
      path.add( new ProgressSegment( a, state, actionLabel ) );
      return path;
    }

    // Drops the head of the visited list so index 0 is the activity expected next. Example:
    // visited [A, B, C] becomes [B, C] at A, and a DONE A follows only its transition to B.
    if( !visitedActivities.isEmpty() ) {
      visitedActivities = visitedActivities.subList( 1, visitedActivities.size() );
    }


    path.add( new ProgressSegment( a, state, actionLabel ) );
    List<List<ProgressSegment>> nextPaths = new ArrayList<>( a.getFollowUpActivities().size() );
    for( ActivityTransition tra : a.getFollowUpActivities() ) {
      // Done activities follow only the transition recorded as taken next; with an exhausted
      // visited list they have no follow-ups.
      if( state == ProgressState.DONE && ( visitedActivities.isEmpty() || !visitedActivities.get( 0 ).equals( tra.getNextActivityId() ) ) ) {
        continue;
      }

      // Each child gets its own copy of the visited set, so sibling branches may pass the same
      // activity without being marked as back links.
      List<ProgressSegment> sub = findPath( tra.getNextActivity(), active,
                                            // each subtree needs a local reference of processes to prevent an endless loop
                                            new HashSet<>( alreadyAccessed ), ticket, visitedActivities, tra, process );
      if( sub != null ) {
        // An automatic transition out of the active activity gets a leading segment listing its
        // conditions, numbered and separated by newlines, for example "1. …\n2. …".
        if( tra.isAutoTransition() && state == ProgressState.PROCESSING ) {
          StringBuilder sb = new StringBuilder();
          List<ProcessCondition<?>> conditionsForAutoTransition = tra.getConditionsForAutoTransition();
          ProcessTickets ticketState = ProcessTickets.createOldSnapshot( ticket );
          for( int i = 0; i < conditionsForAutoTransition.size(); i++ ) {
            ProcessCondition<?> c = conditionsForAutoTransition.get( i );
            if( sb.length() > 0 ) {
              sb.append( "\n" );
            }
            sb.append( i + 1 ).append( ". " );
            sb.append( c.getDisplayString( process, ticketState ) );
          }
          sub.add( 0, new ProgressSegment( sb.toString() ) );
        }
        nextPaths.add( sub );
      }
    }
    // An activity with an action that closes the ticket adds an extra branch ending in a dummy
    // labeled with the finish action.
    if( ProcessAnalyser.anyActionClosesTicket( a ) ) {
      List<ProgressSegment> list = new ArrayList<>();
      list.add( ProgressSegment.createDummy( ActionManager.getInstance().get( Actions.AKTION_BEENDEN )
                                                          .getDisplayValue() ) );
      nextPaths.add( list );
    }
    // With zero or several branches the merge logic decides what follows.
    if( nextPaths.size() == 1 ) {
      // general case - update path to follow up activity
      path.addAll( nextPaths.get( 0 ) );
    } else {
      path.addAll( findBestPathOrMerge( nextPaths, active ) );
    }

    return path;
  }

  /**
   * Returns the first branch that contains a PROCESSING segment or an activity with the active
   * one's name. Otherwise it drops back-link branches when at least one branch has none, and then
   * merges what remains.
   */
  private List<ProgressSegment> findBestPathOrMerge( List<List<ProgressSegment>> nextPaths, Activity active ) {
    // determine the current followed path
    for( List<ProgressSegment> sub : nextPaths ) {
      if( sub.stream().anyMatch( seg -> seg.getState() == ProgressState.PROCESSING
                                        || active != null && seg.getActivityName()
                                                                .equals( active.getName() ) ) ) {
        // the best path found
        return sub;
      }
    }

    // there is no active path found, so we need to find the best to continue
    if( nextPaths.stream().anyMatch( l -> l.stream().allMatch( seg -> !seg.isBackLink() ) ) ) {
      // prefer a path without back link
      nextPaths.removeIf( l -> l.stream().anyMatch( seg -> seg.isBackLink() ) );
    }

    // Example: branches [X, Z, E] and [Y, E] share E, so E is moved into path and the branches
    // become [X, Z] and [Y]. They differ, so the loop stops and a summary segment for 2 paths is
    // placed before E.
    if( nextPaths.size() > 1 ) {
      // use generic approach and create a 1..N, 0..N or N..1 path
      List<ProgressSegment> path = new ArrayList<>();
      // 1. find common last element
      ProgressSegment current = null;
      // The loop ends because each pass shortens every branch by one and an empty branch stops it.
      while( ( current = getLastSegmentsAreEqual( nextPaths ) ) != null ) {
        path.add( 0, current );
        nextPaths.forEach( list -> list.remove( list.size() - 1 ) );
      }
      // 2. use only first + "And X more"
      int numOfPaths = nextPaths.size();
      // The summary's weight is the largest summed segment weight of any remaining branch.
      int maxWeight = 0;
      List<String> transitionNames = new ArrayList<>();
      boolean backLink = false;
      // Stays true only if every remaining branch is non-empty and begins with an automatic
      // transition segment; only then are their condition messages placed first.
      boolean isAuto = true;
      StringBuilder conditionMessage = new StringBuilder();
      for( List<ProgressSegment> sub : nextPaths ) {
        maxWeight = Math.max( maxWeight, sub.stream().mapToInt( seg -> seg.getWeight() ).sum() );
        // Reassigned on every pass, so the summary's back-link flag reflects the last branch
        // examined.
        backLink = sub.stream().anyMatch( ProgressSegment::isBackLink );
        if( !sub.isEmpty() && sub.get( 0 ).getState() == ProgressState.AUTO_TRANSITION ) {
          if( conditionMessage.length() > 0 ) {
            // separator between the conditions of the transitions
            conditionMessage.append( "\n- " + MSG.getMsg( "condition.tooltip.separator" ) + " ------------\n" );
          }
          conditionMessage.append( sub.get( 0 ).getConditionMessage() );
        } else {
          isAuto = false;
        }

        // Automatic transitions are named by their condition message; other branches contribute
        // the transition names of their first activity.
        if( !sub.isEmpty() ) {
          if( sub.get( 0 ).getState() == ProgressState.AUTO_TRANSITION ) {
            transitionNames.add( sub.get( 0 ).getConditionMessage() );
          } else {
            transitionNames.addAll( sub.get( 0 )
                                       .getNamesOfTransitionsOfThisActivity() );
          }
        }
      }
      path.add( 0, new ProgressSegment( maxWeight, numOfPaths, backLink, null, transitionNames ) );
      if( isAuto ) {
        // ensure message with start condition is first of list
        path.add( 0, new ProgressSegment( conditionMessage.toString() ) );
      }

      return path;
    } else if( nextPaths.size() == 1 ) {
      // general case - update path to follow up activity
      return nextPaths.get( 0 );
    }
    // Reached with no branches left, so the path ends here.
    return new ArrayList<>(); // no way to continue
  }

  /**
   * Checks if the last block of all list are equal where the input is a list of lists.
   *
   * @param nextPaths path
   * @return common segment or null
   */
  private ProgressSegment getLastSegmentsAreEqual( List<List<ProgressSegment>> nextPaths ) {
    // Returns null when the list of branches is empty, when any branch is empty, or when a branch
    // holds only one dummy segment; otherwise the common last segment compared with equals.
    ProgressSegment s = null;
    for( List<ProgressSegment> list : nextPaths ) {
      if( list.isEmpty() ) {
        return null;
      }
      ProgressSegment seg = list.get( list.size() - 1 );
      if( list.size() == 1 && seg.getState() == ProgressState.DUMMY ) {
        // only one dummy item -> no need to merge here
        return null;
      }
      if( s == null ) {
        s = seg;
      } else if( !s.equals( seg ) ) {
        return null;
      }
    }
    return s;
  }

  /**
   * Double-checked locking: the volatile flag avoids the lock after loading, and the second check
   * inside the lock keeps two threads from loading twice.
   */
  private void initializeLazy() {
    if( !initialized ) {
      synchronized( this ) {
        if( !initialized ) {
          cache = persistence.loadProcesses();
          searchTagDataMap = null;
          // With no stored folders, a root folder holding every loaded process is created and
          // persisted.
          rootFolder = persistence.loadFolders();
          if( rootFolder == null ) {
            // install upgrade
            List<GUID> processes = cache.values().stream()
                                        .map( TicketProcess::getId )
                                        .collect( Collectors.toList() );
            rootFolder = new MutableProcessFolder( GUID.generateNew(), "", null, processes );
            persistence.createFolder( rootFolder );
          }

          // it is possible that a process is missed in all folders because of some install/upgrade issue
          for( GUID process : cache.keySet() ) {
            MutableProcessFolder folder = rootFolder.findProcess( process );
            if( folder == null ) {
              rootFolder.getProcesses().add( process );
              TicketProcessPlugin.LOGGER.warn( String.format( "Found process %s wihtout any folder, put into root folder.",
                                                              cache.get( process ).getName() ) );
              persistence.updateFolder( rootFolder );
            }
          }
          initialize_patchCorruptedFolder( rootFolder );

          // Set before updater.init runs, so if the updater calls back into this manager on the
          // same thread, the reentrant lock does not reload everything.
          initialized = true;
          updater.init( this );
        }
      }
    }
  }

  /**
   * Removes folder entries whose process is not in the cache, persisting the folder after each
   * removal, and then repeats this for every subfolder.
   */
  private void initialize_patchCorruptedFolder( MutableProcessFolder f ) {
    for( Iterator<GUID> iterator = f.getProcesses().iterator(); iterator.hasNext(); ) {
      GUID process = iterator.next();
      if( !cache.containsKey( process ) ) {
        TicketProcessPlugin.LOGGER.warn( String.format( "Found process %s in folder \"%s\" which does not exist. Remove from folder.",
                                                        process.toString(), f.getName() ) );
        iterator.remove();
        persistence.updateFolder( f );
      }
    }

    for( MutableProcessFolder sub : f.getSubFolders() ) {
      initialize_patchCorruptedFolder( sub );
    }
  }

  /**
   * Throws while a veto still blocks the server start.
   */
  private void assertServerIsInitialized() {
    if( VetoManager.getInstance().isCurrentlyVetoed() ) {
      throw new IllegalStateException( "This method cannot be called before the server was completely started. "
                                       + "Please check on the start page what the server is waiting for (veto)" );
    }
  }

  /**
   * A null ID makes the other overload generate a new GUID.
   */
  @Override
  public GUID createFolder( GUID parent, String folderName ) {
    return createFolder( null, parent, folderName );
  }

  /**
   * The name is required and limited to 100 characters. A null parent means the root. Sibling
   * names are compared case-sensitively, and a given ID must not belong to an existing folder.
   */
  @Override
  public synchronized GUID createFolder( GUID id, GUID parent, String folderName ) {
    Objects.requireNonNull( folderName );
    if( folderName.length() > 100 ) {
      throw new IllegalArgumentException( MSG.getMsg( "validation.folder.namelength", 100 ) );
    }

    initializeLazy();
    MutableProcessFolder parentFolder = parent == null
      ? rootFolder
      : rootFolder.find( parent );

    Objects.requireNonNull( parentFolder, MSG.getMsg( "validation.folder.doesNotExist", parent ) );
    if( parentFolder.getSubFolders().stream().anyMatch( f -> f.getName().equals( folderName ) ) ) {
      throw new IllegalArgumentException( MSG.getMsg( "validation.folder.alreadyExists", folderName ) );
    }
    if( id == null ) {
      id = GUID.generateNew();
    } else if( rootFolder.find( id ) != null ) {
      throw new IllegalArgumentException( MSG.getMsg( "validation.folder.alreadyExists", id.toString() ) );
    }
    MutableProcessFolder folder = new MutableProcessFolder( id, folderName, parentFolder, new ArrayList<>() );
    // The folder is persisted before it is linked into its parent in memory.
    persistence.createFolder( folder );
    parentFolder.getSubFolders().add( folder );
    return id;
  }

  /**
   * A null ID is rejected. An unknown ID or the root returns false. Otherwise the folder is
   * detached, then its processes, subfolders and the folder itself are deleted.
   */
  @Override
  public synchronized boolean deleteFolder( GUID folderId ) {
    Objects.requireNonNull( folderId, "Dear tester, the root folder cannot be deleted." );
    assertServerIsInitialized();
    initializeLazy();
    MutableProcessFolder folder = rootFolder.find( folderId );
    if( folder == null || folder == rootFolder ) { // do not remove root folder
      return false;
    }
    folder.getParent().getSubFolders().remove( folder );
    deleteProcessesAndFolderRecursively( folder );
    return true;
  }

  /**
   * Each process goes through deleteProcessOnly, so the updater adjusts its tickets; the results
   * are discarded. Subfolders are removed from storage before the folder that holds them.
   */
  private void deleteProcessesAndFolderRecursively( MutableProcessFolder folder ) {
    for( GUID process : folder.getProcesses() ) {
      deleteProcessOnly( process );
    }
    for( MutableProcessFolder sub : folder.getSubFolders() ) {
      deleteProcessesAndFolderRecursively( sub );
    }
    persistence.deleteFolder( folder );
  }

  @Override
  public TicketProcessFolder getRootFolder() {
    return getFolder( null );
  }

  @Override
  public synchronized TicketProcessFolder getFolder( GUID folderId ) {
    initializeLazy();
    MutableProcessFolder folder = rootFolder.find( folderId );
    if( folder == null ) {
      return null;
    }
    // Builds a fresh immutable copy of the whole tree on every call and then searches the copy for
    // the requested folder.
    TicketProcessFolder root = rootFolder.toImmutable( cache );
    if( folderId == null ) {
      return root;
    }
    return findTheFoler( root, folderId );
  }

  /**
   * Depth-first search of the immutable tree; returns null when the ID is not present.
   */
  private TicketProcessFolder findTheFoler( TicketProcessFolder f, GUID folderId ) {
    if( f.getId().equals( folderId ) ) {
      return f;
    }
    for( TicketProcessFolder child : f.getSubFolders() ) {
      TicketProcessFolder sub = findTheFoler( child, folderId );
      if( sub != null ) {
        return sub;
      }
    }
    return null;
  }

  /**
   * The target folder must exist and must not hold another process with the same name in any case.
   * The process is removed from its current folder, if any, and both folders are persisted.
   */
  @Override
  public synchronized void moveProcess( GUID processId, GUID folderId ) {
    initializeLazy();
    MutableProcessFolder processFolder = rootFolder.find( folderId );
    Objects.requireNonNull( processFolder, MSG.getMsg( "validation.folder.doesNotExist", folderId ) );
    checkDuplicateProcessName( cache.get( processId ), processFolder );

    MutableProcessFolder folderWhereWasRemoved = rootFolder.removeProcess( processId );
    if( folderWhereWasRemoved != null ) {
      persistence.updateFolder( folderWhereWasRemoved );
    }
    processFolder.getProcesses().add( processId );
    persistence.updateFolder( processFolder );
  }

  /**
   * The root cannot be moved and names are limited to 100 characters. A null new parent means the
   * root. Only a real parent change relinks the folder, while the name is always set and
   * persisted.
   */
  @Override
  public synchronized void moveFolder( GUID folderId, GUID newParent, String newName ) {
    initializeLazy();
    if( folderId == null || folderId.equals( rootFolder.getId() ) ) {
      throw new IllegalArgumentException( "Dear tester, the root cannot be moved away." );
    }
    MutableProcessFolder processFolder = rootFolder.find( folderId );
    Objects.requireNonNull( processFolder, MSG.getMsg( "validation.folder.doesNotExist", folderId ) );
    if( newName.length() > 100 ) {
      throw new IllegalArgumentException( MSG.getMsg( "validation.folder.namelength", 100 ) );
    }

    if( newParent == null ) {
      newParent = rootFolder.getId();
    }
    MutableProcessFolder parentFolder;
    if( !Objects.equals( newParent, processFolder.getParent().getId() ) ) {
      parentFolder = rootFolder.find( newParent );
      Objects.requireNonNull( parentFolder, MSG.getMsg( "validation.folder.doesNotExist", newParent ) );

      // ensure that the new parent is not a sub folder of the folder to be moved
      for( MutableProcessFolder p = parentFolder; p != null; p = p.getParent() ) {
        if( p.getId().equals( folderId ) ) {
          throw new IllegalArgumentException( MSG.getMsg( "validation.folder.cannotmoveToOwnSubTree" ) );
        }
      }
    } else {
      parentFolder = processFolder.getParent();
    }
    // A folder may keep its own name, but no other sibling in the target may already use it.
    if( parentFolder.getSubFolders().stream().anyMatch( f -> f.getName().equals( newName ) && !f.getId().equals( folderId ) ) ) {
      throw new IllegalArgumentException( MSG.getMsg( "validation.folder.alreadyExists", newName ) );
    }

    if( !newParent.equals( processFolder.getParent().getId() ) ) {
      processFolder.getParent().getSubFolders().remove( processFolder );
      parentFolder.getSubFolders().add( processFolder );
      processFolder.setParent( parentFolder );
    }
    processFolder.setName( newName );
    persistence.updateFolder( processFolder );
  }

  /**
   * Registration is handled by the updater, which owns these clients.
   */
  @Override
  public void registerClientForAsyncUpdatesOfProcessesInTickets( String clientId ) {
    updater.addWebSocketClient( clientId );
  }

  @Override
  public void unregisterClientForAsyncUpdatesOfProcessesInTickets( String clientId ) {
    updater.removeWebSocketClient( clientId );
  }

  /**
   * Main ticket ID to client ID to component keys. A client stays registered for a ticket while at
   * least one of its components is.
   */
  private Map<Integer, Map<String, Set<String>>> processChangeClients = new ConcurrentHashMap<>();

  @Override
  public void registerClientForChangesInProcess( String clientId, String componentKey, int ticketId ) {
    // computeIfAbsent creates the nested map and set atomically when several clients register at
    // once.
    Map<String, Set<String>> map = processChangeClients.computeIfAbsent( ticketId, k -> new ConcurrentHashMap<>() );
    Set<String> set = map.computeIfAbsent( clientId, k -> ConcurrentHashMap.newKeySet() );
    set.add( componentKey );
    // The new client gets the current progress right away; the supplier computes it only when the
    // event is built.
    WebSocketEventHandler.getInstance()
                         .sendEvent( clientId, () -> new WebSocketEventData( "ticketprocess.overview.progress",
                                                                             getProgressFor( ticketId ) ) );
  }

  /**
   * Removes one component; the client entry goes when its last component is gone, and the ticket
   * entry when its last client is gone.
   */
  @Override
  public void unregisterClientForChangesInProcess( String clientId, String componentKey, int ticketId ) {
    Map<String, Set<String>> map = processChangeClients.get( ticketId );
    if( map != null ) {
      Set<String> set = map.get( clientId );
      if( set != null ) {
        set.remove( componentKey );
        if( set.isEmpty() ) {
          map.remove( clientId );
        }
        if( map.isEmpty() ) {
          processChangeClients.remove( ticketId );
        }
      }
    }
  }

  /**
   * Removes the client from every ticket. ConcurrentHashMap allows removal while iterating its
   * entry set.
   */
  @Override
  public void unregisterClientForAllChanges( String clientId ) {
    for( Entry<Integer, Map<String, Set<String>>> en : processChangeClients.entrySet() ) {
      en.getValue().remove( clientId );
      if( en.getValue().isEmpty() ) {
        processChangeClients.remove( en.getKey() );
      }
    }
  }

  /**
   * Progress is computed once and the same object is sent to every client registered for the
   * ticket; nothing happens if none is registered.
   */
  private void sendChangesInProcess( int mainTicketId ) {
    Map<String, Set<String>> set = processChangeClients.get( mainTicketId );
    if( set != null ) {
      TicketProcessProgress progressFor = getProgressFor( mainTicketId );
      set.keySet().forEach( clientId -> {
        WebSocketEventHandler.getInstance()
                             .sendEvent( clientId, () -> new WebSocketEventData( "ticketprocess.overview.progress",
                                                                                 progressFor ) );
      } );
    }
  }

  /**
   * For each changed ticket that still exists and is not a bundle slave, the process is taken from
   * the new ticket or, if it has none, from the old one, so leaving a process still notifies. Sub
   * tickets report their main ticket, and the set sends each main ticket once per event.
   */
  public TicketEventListener getTicketListenerForRegistration() {
    return new TicketEventListener() {
      @Override
      public void handleEvent( TicketEvent event ) {
        Set<Integer> ticketToSendEventFor = new HashSet<>();
        event.getChangedTickets().forEach( ct -> {
          {
            TicketVO newTicket = ct.getNewTicket();
            if( newTicket != null && !newTicket.isSlaveInBundle() ) {
              TicketProcess processOfTicket = TicketProcessManager.getProcessOfTicket( newTicket );
              if( processOfTicket == null && ct.getOldTicket() != null ) {
                processOfTicket = TicketProcessManager.getProcessOfTicket( ct.getOldTicket() );
              }
              // The return leaves only this ticket's lambda; the other changed tickets are still
              // processed.
              if( processOfTicket == null ) {
                // no process ticket
                return;
              }

              Integer mainTicketId = newTicket.getAttribute( ATTRIBUTE_MAIN_TICKET );
              if( mainTicketId == null ) {
                ticketToSendEventFor.add( newTicket.getID() );
              } else {
                ticketToSendEventFor.add( mainTicketId );
              }
            }
          }
        } );
        ticketToSendEventFor.forEach( id -> sendChangesInProcess( id ) );

      }
    };
  }

}
