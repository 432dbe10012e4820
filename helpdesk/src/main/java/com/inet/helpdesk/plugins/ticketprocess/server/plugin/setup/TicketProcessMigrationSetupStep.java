/*
 * Migrates ticket processes from the legacy table tblProzesse, where each non-deleted row holds a
 * process as JSON, into the process system, then moves each bundle's old process and task
 * reference in tblBuendel onto the new process and activity. execute runs its phases in a fixed
 * order: createProcessFromJson fills both lookup maps for every process, the bundle loop reads
 * those maps, and only after all bundles are assigned are the old columns and table dropped. Quick
 * tickets that carried an old process id then get an apply-process action for the new process,
 * resolved through the same map. The step reports pending work while tblProzesse exists, so
 * dropping that table at the end clears its pending state.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.plugin.setup;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableActionDataVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.HdDatabaseCheck;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessTools;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessTicketData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.TicketProcessManagerImpl;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.setup.quickticketbyprocess.TicketFieldProcessId;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Setup Step for the Process Migration from the HD to the new Process System
 */
public class TicketProcessMigrationSetupStep extends AutoSetupStep
{

  private static final StepKey KEY = new StepKey( "ticketprocess.migration" );

  /**
   * Filled by createProcessFromJson when createProcess succeeds or a process of the name exists
   * already. The bundle loop and the QuickTicket migration depend on it, so both must run after
   * all processes are created.
   */
  private final Map<Integer, GUID> oldProcessToNewProcess = new HashMap<>();

  /**
   * Maps "oldProcessId;taskName" to the new activity GUID, e.g. task "Review" of old process 7 is
   * stored under "7;Review"; the bundle loop builds the same key from its ProID and Task columns.
   */
  private final Map<String, GUID> oldActivityToNewActivity = new HashMap<>();

  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return TicketProcessManager.MSG.getMsg( "TicketProcessMigrationSetupStep.displayName" );
  }

  /**
   * Pending work is detected only by the presence of the legacy table; any failure counts as no
   * work, with SQL errors logged at debug level and anything else logged as an error.
   */
  @Override
  public boolean hasPendingTasks()
  {
    try
    {
      DatabaseConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( DatabaseConnectionFactory.class );
      return HdDatabaseCheck.tableExists( factory, "tblProzesse" );
    }
    catch( SQLException e )
    {
      SetupLogger.LOGGER.debug( e );
      return false;
    }
    catch( Throwable e )
    {
      SetupLogger.LOGGER.error( e );
      return false;
    }
  }

  /**
   * Process creation must finish before the bundle loop, because bundles are resolved only through
   * the maps it fills; the old columns are dropped only after every bundle has been visited.
   */
  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    DatabaseConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( DatabaseConnectionFactory.class );
    TicketProcessManager ticketProcessManager = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );

    // Uses select *, so the column positions matter: column 1 is read as the old process id and
    // column 3 as its JSON.
    try( Connection connection = connectionFactory.getConnectionFromCurrentConfiguration();
         Statement statement = connection.createStatement();
         ResultSet rs = statement.executeQuery( "select * from tblProzesse where geloescht = 0" ) )
    {
      while( rs.next() )
      {
        String json = rs.getString( 3 );
        // JDBC getInt yields 0 for SQL NULL, so a row without an id is migrated under id 0.
        Integer proID = rs.getInt( 1 );
        createProcessFromJson( proID, ticketProcessManager, json );
      }
    }
    catch( SQLException | ClassNotFoundException exception )
    {
      throw new StepExecutionException( exception );
    }
    // A second connection is opened only after all processes exist. dropMigratedColumns is called
    // inside this try, so any exception it throws is also wrapped in StepExecutionException.
    try( Connection connection = connectionFactory.getConnectionFromCurrentConfiguration();
         Statement statement = connection.createStatement();
         ResultSet rs = statement.executeQuery( "select BunID, ProID, Task from tblBuendel where ProID IS NOT NULL and ProID > 0" ) )
    {
      while( rs.next() )
      {
        int buendelID = rs.getInt( 1 );
        int proID = rs.getInt( 2 );
        String task = rs.getString( 3 );

        GUID newProcess = oldProcessToNewProcess.get( proID );
        // Builds the same key as createProcessFromJson, e.g. ProID 7 and Task "Review" give
        // "7;Review".
        GUID newTask = oldActivityToNewActivity.get( proID + ";" + task );
        // Bundles whose process was empty, invalid, or neither created nor found by name are only
        // logged; their old reference is gone once the columns are dropped.
        if( newProcess != null && newTask != null )
        {
          TicketProcess process = ticketProcessManager.getProcess( newProcess );
          if( process != null )
          {
            // Writes the new process and activity onto the ticket with the old bundle id.
            ProcessTools.setProcessAndActivityOfTicket( buendelID, process, newTask );
          }
          else
          {
            SetupLogger.LOGGER.warn( "TicketProcessMigrationSetupStep: process unknown: " + newProcess );
          }
        }
        else
        {
          SetupLogger.LOGGER.warn(
              "TicketProcessMigrationSetupStep: old process or task unknown: " + proID + " ; " + task );
        }
      }
      //Alles erledigt, wir droppen die Spalten
      dropMigratedColumns();
    }
    catch( Exception exception )
    {
      throw new StepExecutionException( exception );
    }
    // Runs after the legacy columns are gone; it needs only the in-memory process map, not the
    // database rows.
    migrationActionProcessInQuickTickets();
  }

  /**
   * Removes the old process columns from tblBuendel and then tblProzesse itself. Constraints and
   * indexes on those columns are dropped first in the dialect of the configured driver, so the
   * column and table drops are not blocked by them.
   */
  private void dropMigratedColumns() throws StepExecutionException
  {
    Configuration configuration = ConfigurationManager.getInstance().getCurrent();
    String dbConfigs = configuration.get( HDConfigKeys.DB_CONFIGS.getKey() );
    // Without a stored database configuration nothing is dropped, so tblProzesse remains and
    // hasPendingTasks keeps reporting work.
    if( dbConfigs == null )
    {
      return;
    }
    // The driver of the "HDS" entry selects which SQL dialect is used below.
    DatabaseConfigInfo databaseConfigInfo = new Json().fromJson( dbConfigs, DatabaseConfigInfoList.class ).get( "HDS" );

    DatabaseConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( DatabaseConnectionFactory.class );
    try( Connection connection = connectionFactory.getConnectionFromCurrentConfiguration();
         Statement statement = connection.createStatement() )
    {
      if( databaseConfigInfo.getDriver() == DatabaseConfigInfo.DatabaseType.inetdae7 )
      {
        try
        {
          // T-SQL loop that finds one default constraint on tblBuendel.ProID per pass and drops
          // it, stopping once @@ROWCOUNT is 0; the column cannot be dropped while a default
          // constraint is bound to it.
          try( PreparedStatement pst = connection.prepareStatement( "DECLARE @sql NVARCHAR(MAX)\n" +
                                                               "WHILE 1=1\n" +
                                                               "BEGIN\n" +
                                                               "    SELECT TOP 1 @sql = N'alter table tblBuendel drop constraint ['+dc.NAME+N']'\n" +
                                                               "    from sys.default_constraints dc\n" +
                                                               "    JOIN sys.columns c\n" +
                                                               "        ON c.default_object_id = dc.object_id\n" +
                                                               "    WHERE \n" +
                                                               "        dc.parent_object_id = OBJECT_ID('tblBuendel')\n" +
                                                               "    AND c.name = N'ProID'\n" +
                                                               "    IF @@ROWCOUNT = 0 BREAK\n" +
                                                               "    EXEC (@sql)\n" +
                                                               "END" ) )
          {
            pst.executeUpdate();
          }

          // Index and foreign key go before the ProID column and tblProzesse are dropped, since
          // both depend on them.
          statement.executeUpdate( "DROP INDEX \"tblBuendelProzess\" ON tblBuendel" );
          statement.executeUpdate( "ALTER TABLE tblBuendel DROP CONSTRAINT tblProzesse_tblBuendel_FK" );
        }
        catch( SQLException exception )
        {
          // Failures here only warn, e.g. when the index or constraint does not exist in this
          // database.
          SetupLogger.LOGGER.warn( exception );
        }
      }
      else if( databaseConfigInfo.getDriver() == DatabaseConfigInfo.DatabaseType.mysql || databaseConfigInfo.getDriver() == DatabaseConfigInfo.DatabaseType.mariadb )
      {
        try
        {
          // MySQL and MariaDB remove foreign keys with DROP FOREIGN KEY rather than DROP
          // CONSTRAINT.
          statement.executeUpdate( "ALTER TABLE tblBuendel DROP FOREIGN KEY tblProzesse_tblBuendel_FK" );
        }
        catch( SQLException exception )
        {
          SetupLogger.LOGGER.warn( exception );
        }
      }
      else
      {
        try
        {
          // Other databases use an upper-case constraint name without the _FK suffix.
          statement.executeUpdate( "ALTER TABLE tblBuendel DROP CONSTRAINT TBLPROZESSE_TBLBUENDEL" );
        }
        catch( SQLException exception )
        {
          SetupLogger.LOGGER.warn( exception );
        }
      }
      // Unlike the constraint drops, these statements are not guarded; a failure ends the step
      // through the StepExecutionException below.
      statement.executeUpdate( "ALTER TABLE tblBuendel DROP COLUMN Task" );
      statement.executeUpdate( "ALTER TABLE tblBuendel DROP COLUMN ProID" );
      // Dropped last because the foreign key from tblBuendel and the ProID column must be gone
      // first; this is what makes hasPendingTasks return false afterwards.
      statement.executeUpdate( "DROP TABLE tblProzesse" );
    }
    catch( SQLException | ClassNotFoundException exception )
    {
      throw new StepExecutionException( exception );
    }
  }

  /**
   * This method transforms a Process in Json format to the format used in the new Process System
   *
   * @param proID - now outdated id of the process
   * @param ticketProcessManager to create the Process
   * @param json - in the old json format
   */
  public TicketProcess createProcessFromJson( int proID, TicketProcessManager ticketProcessManager, String json )
  {
    // Returns without recording a mapping, so bundles of this old process are later logged as
    // unknown.
    if( StringFunctions.isEmpty( json ) )
    {
      return null;
    }

    // Raw map of the old format; the keys read are isValid, name, tasks and links, and each task
    // carries name, info, resource, actions and start.
    Map map = new Json().fromJson( json, Map.class );
    // Display name of the reactivate action, used as the label of each transition to the stop
    // activity.
    String nameOfReactivateAction = ActionManager.getInstance().get( Actions.AKTION_REAKTIVIEREN ).getDisplayValue();

    // Only valid processes are migrated
    if( map.get( "isValid" ) == Boolean.TRUE )
    {
      String processName = (String)map.get( "name" );
      GUID startActivityID = null;

      // Suppliers defer building each Activity until the links loop has filled the transition
      // lists, so every Activity receives its complete follow-up transitions.
      List<Supplier<Activity>> activities = new ArrayList<>();

      // Activity that finishes the process, reached when a ticket is reactivated
      GUID stopProcessActivityID = GUID.generateNew();
      // Added first, so it sits at index 0 of the activity list and becomes the fallback start
      // activity.
      Activity stopProcessActivity = new Activity( stopProcessActivityID, null, Activity.Type.FinishProcess, new ArrayList<>(), new ArrayList<>(), "Stop",
                                                   "Migration: Dies ist eine Anlehnung an das Verhalten bis zur Version 22.4, wo beim Reaktivieren der Prozess entfernt wurde. Wenn der Prozess auch beim Reaktivieren fortgeführt werden soll, kann diese Aktivität entfernt und beim Reaktivieren zu einer anderen Aktivität gewechselt werden.",
                                                   new ArrayList<>(), new ProcessTicketData() );
      activities.add( () -> stopProcessActivity );

      // We need to map the follow up transitions, so we use the task names
      Map<String, List<ActivityTransition>> nameToTransitions = new HashMap<>();
      // Links in the old JSON refer to tasks by name, so names are mapped to their new GUIDs and
      // transition lists.
      Map<String, GUID> nameToGUID = new HashMap<>();
      Object list = map.get( "tasks" );
      // Without a task list the process consists of the stop activity alone.
      if( list instanceof List )
      {
        List<Map> tasks = (List)list;
        for( Map taskMap : tasks )
        {
          String name = (String)taskMap.get( "name" );
          String info = (String)taskMap.get( "info" );

          // A fresh GUID on every call means a second run produces ids that differ from the stored
          // process; the catch block below replaces them.
          GUID activityID = GUID.generateNew();
          List<ActivityTransition> followUpActivities = new ArrayList<>();
          ProcessTicketData ticketData = new ProcessTicketData();

          // The old numeric resource id is turned into a resource group UUID; if no group is
          // found, the activity gets no resource.
          Map resource = (Map)taskMap.get( "resource" );
          if( resource != null )
          {
            Integer resID = (Integer)resource.get( "id" );
            if( resID != null )
            {
              GUID resourceGroupUUID = HDUsersAndGroups.getResourceGroupUUID( resID );
              if( resourceGroupUUID != null )
              {
                ticketData.put( Tickets.FIELD_RESOURCE_GUID, resourceGroupUUID );
              }
            }
          }

          // Action ids unknown to the ActionManager are filtered out before the fixed set below is
          // appended.
          List<Integer> actions = new ArrayList<>( ((List<Map>)taskMap.get( "actions" )).stream()
                                                                                        .map( item -> (Integer)item.get( "id" ) )
                                                                                        .filter( actionId -> ActionManager.getInstance().get( actionId ) != null )
                                                                                        .collect( Collectors.toList() ) );
          // Actions that are always available in a migrated activity
          actions.add( Actions.AKTION_AUTORISIEREN );
          actions.add( Actions.AKTION_ANLAGE_LOESCHEN );
          actions.add( Actions.AKTION_ANLAGE_MANUELL_HINZUGEFUEGT );
          actions.add( Actions.AKTION_BETREFF_AENDERN );
          actions.add( Actions.AKTION_EDIT_REASTEP_TEXT );
          actions.add( Actions.AKTION_KATEGORIE_AENDERN );
          actions.add( Actions.AKTION_KENNUNG_AENDERN );
          actions.add( Actions.AKTION_KLASSIFIZIERUNG_AENDERN );
          actions.add( Actions.AKTION_KOMMENTAR );
          actions.add( Actions.AKTION_LOESCHEN );
          actions.add( TicketProcessManager.ACTION_APPLY_PROCESS );
          actions.add( Actions.AKTION_SOLLZEIT_AENDERN );
          actions.add( Actions.AKTION_TERMIN_ENTFERNEN );
          actions.add( Actions.AKTION_TICKET_FELD_AENDERN );
          actions.add( Actions.AKTION_TICKETLINK_AENDERN );

          // If several tasks are flagged as start, the last one wins.
          if( taskMap.get( "start" ) == Boolean.TRUE )
          {
            startActivityID = activityID;
          }
          // A task whose action list holds id 2 gets a transition to the stop activity, using
          // action id -2 and the reactivate label.
          if( actions.contains( 2 ) )
          {
            followUpActivities.add( new ActivityTransition( stopProcessActivityID, nameOfReactivateAction, -2 ) );
          }

          // If two tasks share a name, the later one replaces the earlier in these maps, so links
          // and bundles resolve to it.
          nameToTransitions.put( name, followUpActivities );
          nameToGUID.put( name, activityID );

          activities.add( () -> new Activity( activityID, null, Activity.Type.Standard, new ArrayList<>(), followUpActivities, name, info, actions, ticketData ) );
          // Recorded before the process is created; the catch block replaces these entries if
          // creation is rejected.
          oldActivityToNewActivity.put( proID + ";" + name, activityID );
        }
      }
      list = map.get( "links" );
      if( list instanceof List )
      {
        // Now map the transitions correctly
        List<Map> links = (List)list;
        // Each link becomes a transition from its source task to its target task, carrying the
        // link's action id and an empty label.
        for( Map link : links )
        {
          String fromTask = (String)link.get( "fromTask" );
          String toTask = (String)link.get( "toTask" );
          int actionId = (Integer)link.get( "actionId" );
          List<ActivityTransition> transitions = nameToTransitions.get( fromTask );
          transitions.add( new ActivityTransition( nameToGUID.get( toTask ), "", actionId ) );
        }
      }
      // Runs the suppliers; the transition lists are complete at this point.
      List<Activity> activityObjects = activities.stream().map( activity -> activity.get() ).collect( Collectors.toList() );

      if( startActivityID == null )
      {
        // With no task flagged as start, index 0 is used, which is always the stop activity, so
        // such a process starts at "Stop".
        startActivityID = activityObjects.get( 0 ).getId();
      }

      GUID guid = GUID.generateNew();
      // An empty name is replaced by the process GUID so the process still has a name.
      if( StringFunctions.isEmpty( processName ) )
      {
        processName = guid.toString();
      }
      TicketProcess process = new TicketProcess( guid, processName, null, activityObjects, startActivityID, Collections.emptyList(),
                                                 TicketProcess.AdditionalResourceAccess.NONE, false );
      try
      {
        // Only a successful creation maps the old id to the new process here.
        ticketProcessManager.createProcess( process );

        oldProcessToNewProcess.put( proID, process.getId() );
        SetupLogger.LOGGER.info( "[Process] Migrated Process " + processName );
      }
      catch( ClientMessageException exc )
      {
        // A rejected creation is treated as a re-run. The process is looked up by name, ignoring
        // case, and if one matches, both maps are pointed at that existing process.
        SetupLogger.LOGGER.warn( "[Process] Possibly running this setup migration again?? If so the already existing process of this name is used" );
        SetupLogger.LOGGER.warn( exc );
        // The bundles go to the process of this name that an earlier run migrated, to its activities of the task names.
        for( TicketProcess existing : ticketProcessManager.getRootFolder().getProcesses() )
        {
          if( existing.getName().equalsIgnoreCase( process.getName() ) )
          {
            oldProcessToNewProcess.put( proID, existing.getId() );
            // Drops the keys written above for this old id, which point to activities of the
            // process that was never created, before refilling them from the existing process's
            // activity names; the ";" keeps id 7 from matching keys of id 17.
            oldActivityToNewActivity.keySet().removeIf( key -> key.startsWith( proID + ";" ) );
            existing.getActivities().forEach( activity -> oldActivityToNewActivity.put( proID + ";" + activity.getName(), activity.getId() ) );
          }
        }
      }

      // Returns the built object even when creation was rejected; callers cannot tell from the
      // result whether it was stored.
      return process;
    }
    // Invalid processes produce a user-visible setup warning and a log entry; nothing is mapped,
    // so their bundles are logged as unknown.
    StepExecutionWarnings.get().warn( () -> TicketProcessManager.MSG.getMsg( "TicketProcessMigrationSetupStep.InvalidProcess", map.get( "name" ) ) );
    SetupLogger.LOGGER.warn( "[Process] Could not migrate invalid(!) task '" + map.get( "name" ) + "'" );
    return null;
  }

  @Override
  public SetupStepPriority getPriority()
  {
    // Fixed priority that orders this step among the other setup steps.
    return new SetupStepPriority( 5978 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> TicketProcessManager.MSG.getMsg( "TicketProcessMigrationSetupStep.executing" );
  }

  /**
   * For every quick ticket whose ticket data holds an old process id, inserts an apply-process
   * action that starts the migrated process. Does nothing when the QuickTicket plugin is not
   * loaded.
   */
  @SuppressWarnings( "unchecked" )
  private void migrationActionProcessInQuickTickets()
  {
    if( !ServerPluginManager.getInstance().isPluginLoaded( "quickticket" ) )
    {
      SetupLogger.LOGGER.info( "[Process] QuickTicket plugin is not active" );
      return;
    }
    SetupLogger.LOGGER.info( "[Process] Check for Processes started in QuickTickets." );
    // The old process id field is registered as a TicketField only for this migration, so quick
    // ticket data can be queried for it; the finally block unregisters it even if the loop fails.
    TicketFieldProcessId processIdField = new TicketFieldProcessId();
    DynamicExtensionManager.getInstance().register( TicketField.class, processIdField );

    // All quick tickets are read and updated under a privileged account scope, which is closed
    // when the try ends.
    try( @SuppressWarnings( "unused" ) // will be closed automatically
    UserAccountScope scope = UserAccountScope.createPrivileged() )
    {
      String uniqueIDOfEditReaText = ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT ).getUniqueID();
      String uniqueIDOfApplyProcess = ActionManager.getInstance().get( TicketProcessManager.ACTION_APPLY_PROCESS ).getUniqueID();

      QuickTicketManager manager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );
      TicketProcessManager processManager = TicketProcessManagerImpl.INSTANCE;
      for( GUID qtID : manager.getAllQuickTicketIDs() )
      {
        QuickTicketVO vo = manager.getQuickTicket( qtID );
        MutableTicketData ticketData = vo.getTicketData();
        if( ticketData.containsKey( processIdField ) )
        {
          @SuppressWarnings( "cast" ) // needed otherwise get returns the wrong type
          Integer processId = (Integer)ticketData.get( processIdField );
          // Old ids that were not migrated resolve to null and the quick ticket is left unchanged.
          GUID processGUID = oldProcessToNewProcess.get( processId );
          if( processGUID == null )
          {
            SetupLogger.LOGGER.warn( "[Process] Cannot find process with ID " + processId );
          }
          else
          {
            TicketProcess process = processManager.getProcess( processGUID );
            if( process == null )
            {
              SetupLogger.LOGGER.warn( "[Process] Really cannot find process with ID " + processGUID );
            }
            else
            {
              List<ApplicableActionDataVO> actionsData = new ArrayList<>( vo.getActionsData() );
              // The apply-process action goes first, unless the first action edits the step text,
              // which stays in front. For example, [EditText, X] becomes [EditText, ApplyProcess,
              // X], while [X] becomes [ApplyProcess, X].
              int indexToAdd = 0;
              if( !actionsData.isEmpty() && actionsData.get( 0 ).getUniqueActionID().equals( uniqueIDOfEditReaText ) )
              {
                indexToAdd = 1;
              }
              // The process to start is passed as an extension argument, built from the migrated
              // process without modifications.
              ExtensionArguments args = ExtensionArguments.ofSingleArg( TicketProcessManager.EXT_ARG_PROCESS_TO_START, process.toActiveProcessWithoutModifications() );
              actionsData.add( indexToAdd, ApplicableActionDataVO.create( uniqueIDOfApplyProcess, new MutableReaStepData(), ReaStepTextVO.empty(), args ) );
              // The quick ticket is rebuilt with its id, name, ticket data and extension arguments
              // unchanged; only the action list differs.
              manager.updateQuickTicket( QuickTicketVO.create( qtID, vo.getQuickTicketName(), ticketData, vo.getExtensionArguments(), actionsData ) );
              SetupLogger.LOGGER.info( "[Process] Updated QuickTicket " + vo.getQuickTicketName() );
            }
          }
        }
      }
    }
    finally
    {
      DynamicExtensionManager.getInstance().unregister( TicketField.class, processIdField );
    }
  }
}
