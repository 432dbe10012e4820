/*
 * Reads legacy scheduled-task rows over JDBC and turns each one into a Quick-Ticket plus a Task
 * Planner task whose job creates tickets from that Quick-Ticket. loadData maps every joined row to
 * a ScheduledTaskDataSet; migrateData then, inside a privileged user scope, builds the
 * Quick-Ticket (ticket fields plus one or two actions), files it in a shared folder, and builds a
 * task whose time triggers are derived from the row's interval type, interval value, day option
 * and interval type option. The instance holds only the migration time, used for activation and as
 * a fallback start, and the user the tasks are added for. If task creation throws, the
 * Quick-Ticket just created is deleted and the error rethrown.
 */
package com.inet.helpdesk.plugins.quickticket.setup.scheduledtasks;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.quickticket.api.MutableApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.trigger.TimeTriggerBuilder;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.time.MonthlyDay;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

/**
 * The utility class which migrates the data of a scheduled task.
 * <p>
 * A Quick-Ticket and a corresponding Task Planner task are going to be created.
 *
 */
@InternalApi
public class ScheduledTasksMigrator
{
  /**
   * Prepended to the legacy display name to form the Task Planner task name, e.g. a row named
   * "Backup" yields the task "Scheduled Task: Backup".
   */
  public static final String TASK_DISPLAY_NAME_PREFIX = "Scheduled Task: ";
  /**
   * Matched by exact string equality in getOrCreateQtFolder, so every migrated Quick-Ticket from
   * any run lands in the one folder with this name; changing it makes a later run create a second
   * folder.
   */
  public static final String QT_FOLDER_NAME = "Scheduled Tasks";

  /**
   * Reference time: a task whose next execution lies before it is deactivated, and its date at
   * 10:00 is the start used when a row has neither a next nor a start date.
   */
  private final ZonedDateTime migrationDateTime;

  /**
   * Owner passed to TaskPlanner.addTask for every task this instance creates; assigned only in the
   * constructor.
   */
  private GUID targetUser;

  /**
   * Neither <b>migrationDateTime</b> nor <b>targetUser</b> can be <code>null</code>.
   *
   * @param migrationDateTime the date and time of the migration
   * @param targetUser the user of the migrated tasks
   * @throws IllegalArgumentException when <b>migrationDateTime</b> or <b>targetUser</b> is <code>null</code>
   */
  public ScheduledTasksMigrator( @Nonnull ZonedDateTime migrationDateTime, GUID targetUser )
  {
    if ( migrationDateTime == null )
    {
      throw new IllegalArgumentException( "migrationDateTime must not be null" );
    }

    if ( targetUser == null )
    {
      throw new IllegalArgumentException( "targetUser must not be null" );
    }

    this.targetUser = targetUser;

    this.migrationDateTime = migrationDateTime;
  }

  /**
   * Loads data of scheduled tasks from a legacy and then <i>old</i> database.
   *
   * @param con a valid connection to the <i>old</i> database.
   * @return the loaded data of the scheduled tasks
   * @throws SQLException
   */
  public List<ScheduledTaskDataSet> loadData( @Nonnull Connection con ) throws SQLException
  {
    // Rows are added in result-set order; an empty table yields an empty list, not null.
    List<ScheduledTaskDataSet> data = new ArrayList<>();
    // LEFT JOINs keep scheduled tasks that have no matching user or resource row; the joined
    // columns such as UserUUID and GroupUUID then read as SQL NULL.
    String sql = "SELECT * FROM tblSerienaufgaben LEFT JOIN tblUser ON tblSerienaufgaben.UsrID = tblUser.UsrID LEFT JOIN tblRessourcen ON tblSerienaufgaben.ResID = tblRessourcen.ResID";
    // Try-with-resources closes the result set and statement but not the connection, which stays
    // owned by the caller.
    try (Statement stm = con.createStatement();
        ResultSet rs = stm.executeQuery( sql ))
    {
      while ( rs.next() )
      {
        ScheduledTaskDataSet row = new ScheduledTaskDataSet();

        // ResultSet.getInt returns 0 for SQL NULL, so every integer ID read here is 0 when the
        // column is empty; createQuickTicketBasedOn skips only a category of 0.
        row.setScheduledTaskID( rs.getInt( "SerID" ) );
        row.setDisplayName( rs.getString( "Aufgabenbez" ) );
        row.setSubject( rs.getString( "Betreff" ) );
        row.setCategoryID( rs.getInt( "BetID" ) );
        row.setTicketText( rs.getString( "Auftrag" ) );
        row.setIsHTML( rs.getBoolean( "ishtml" ) );
        // The ticket owner comes from the joined user row's UUID column, not from the numeric
        // UsrID of the task row.
        row.setTicketOwnerID( GUID.valueOf( rs.getString( "UserUUID" ) ) );
        String resID = rs.getString( "GroupUUID" );
        // A null or empty GroupUUID becomes a null resource, which later skips both the resource
        // field and the authorization action of the Quick-Ticket.
        row.setResourceID( StringFunctions.isEmpty( resID ) ? null : GUID.valueOf( resID ) );
        row.setPriorityID( rs.getInt( "PriID" ) );
        row.setClassificationID( rs.getInt( "KlaID" ) );
        row.setItilID( rs.getInt( "ItiID" ) );
        row.setCustomField1( rs.getString( "BunFeld1" ) );
        row.setCustomField2( rs.getString( "BunFeld2" ) );
        row.setCustomField3( rs.getString( "BunFeld3" ) );
        row.setCustomField4( rs.getString( "BunFeld4" ) );
        row.setIdentifier( rs.getString( "spezFeld" ) );
        /*
         * Data of time-interval-related columns are to be used by the methods responsible for creating triggers and their definitions.
         */
        row.setIntervalType( rs.getInt( "Typ" ) );
        // DayOption and TypOption are only read by the trigger builders; their meaning depends on
        // the interval type, e.g. DayOption is a weekday for weekly tasks but a cardinality or the
        // 15th for monthly ones.
        row.setDayOption( rs.getInt( "DayOption" ) );
        row.setIntervalTypeOption( rs.getInt( "TypOption" ) );
        Timestamp aktionStart = rs.getTimestamp( "AktionStart" );
        // Timestamps become epoch millis, and a null stays null so createTimeTriggersBasedOn can
        // fall back from next to start date to the migration date.
        Long startExecutionDate = ( aktionStart == null ) ? null : aktionStart.getTime();
        row.setStartExecutionDate( startExecutionDate );
        Timestamp aktionNext = rs.getTimestamp( "AktionNext" );
        Long nextExecutionDate = ( aktionNext == null ) ? null : aktionNext.getTime();
        row.setNextExecutionDate( nextExecutionDate );
        Timestamp aktionEnd = rs.getTimestamp( "AktionEnd" );
        Long endExecutionDate = ( aktionEnd == null ) ? null : aktionEnd.getTime();
        row.setEndExecutionDate( endExecutionDate );
        // a missing time interval is treated as 1
        int timeInterval = rs.getInt( "TimeInterval" );
        // Because getInt maps SQL NULL to 0, both a NULL and a stored 0 end up as an interval of
        // 1, e.g. a daily task with no TimeInterval gets a plain DAILY trigger.
        row.setTimeInterval( timeInterval == 0 ? 1 : timeInterval );
        // Add the row
        data.add( row );
      }
    }
    return data;
  }

  /**
   * Migrates the data of a scheduled task.
   * <p>
   * Creates a Quick-Ticket and a corresponding TaskPlanner task.
   *
   * @param data the legacy data of the task
   * @return the result of migration
   */
  public ScheduledTaskMigrationResult migrateData( @Nonnull ScheduledTaskDataSet data )
  {
    // The Quick-Ticket manager is looked up on each call and passed down, so both creation and the
    // cleanup delete below use the same instance.
    QuickTicketManager qtManager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );

    // Create a Quick-Ticket representing the data of a scheduled task. Create a Task Planner task referencing that Quick-Ticket.
    // If the task cannot be created, the Quick-Ticket is removed again so that a repeated migration does not duplicate it.
    try (UserAccountScope scope = UserAccountScope.createPrivileged())
    {
      // The Quick-Ticket is created first because the task's job definition stores its GUID.
      GUID qtID = createQuickTicketBasedOn( qtManager, data );
      try
      {
        // Any exception from trigger building, such as an IllegalArgumentException for an unmapped
        // day option, lands in the catch below.
        return createTaskPlannerTaskBasedOn( data, qtID );
      }
      catch ( Throwable t )
      {
        try
        {
          // Removes the now orphaned Quick-Ticket so a repeated migration of the same row does not
          // leave a second copy.
          qtManager.deleteQuickTicket( qtID );
        }
        catch ( Throwable t2 )
        {
          // A failed cleanup is only logged, so the original error from task creation is the one
          // that reaches the caller.
          SetupLogger.LOGGER.error( "Could not remove Quick-Ticket with ID=\"" + qtID + "\", which was created during unsuccessful migration of scheduled task with ID=\"" + data.getScheduledTaskID() + "\"." );
          SetupLogger.LOGGER.error( t2 );
        }

        // Precise rethrow lets the caught Throwable be rethrown without a throws clause, since the
        // try body throws no checked exception; the privileged scope is still closed by the outer
        // try-with-resources.
        throw t;
      }
    }
  }

  /**
   * Outcome of one successful migration: the GUIDs of the created Quick-Ticket and task, and the
   * lossless flag.
   */
  public static class ScheduledTaskMigrationResult
  {
    private GUID quickTicketID;

    private GUID taskID;

    /**
     * Set false by createTaskPlannerTaskBasedOn when the legacy end date lies in the future;
     * otherwise it stays true.
     */
    boolean losslesslyMigrated;

    public ScheduledTaskMigrationResult( @Nonnull GUID quickTicketID, @Nonnull GUID taskID, boolean losslesslyMigrated )
    {
      this.quickTicketID = quickTicketID;
      this.taskID = taskID;
      this.losslesslyMigrated = losslesslyMigrated;
    }

    @Nonnull
    public GUID getQuickTicketID()
    {
      return quickTicketID;
    }

    @Nonnull
    public GUID getTaskID()
    {
      return taskID;
    }

    /**
     * Whether the firing dates of the old task and the new task are equal.
     *
     * @return <code>true</code> if <i>the new task will fire at the same time as the old task</i>
     */
    public boolean isLosslesslyMigrated()
    {
      return losslesslyMigrated;
    }
  }

  /**
   * Builds the ticket field values and the action list from the row, creates the Quick-Ticket with
   * the legacy display name as its name, and files it in the shared folder before returning its
   * GUID.
   */
  private GUID createQuickTicketBasedOn( @Nonnull QuickTicketManager qtManager, @Nonnull ScheduledTaskDataSet st )
  {
    MutableTicketData ticketData = new MutableTicketData();

    ticketData.putValidOrDefaultValue( Tickets.FIELD_SUBJECT, st.getSubject() );
    if ( st.getCategoryID() > 0 )// skip non-existing category
    {
      ticketData.putValidOrDefaultValue( Tickets.FIELD_CATEGORY_ID, st.getCategoryID() );
    }

    // Owner is always put, together with priority, classification and ITIL ID below, even when
    // those IDs read as 0 from SQL NULL; only category and resource are guarded.
    ticketData.put( Tickets.FIELD_OWNER_GUID, st.getTicketOwnerID() );
    if ( st.getResourceID() != null )
    {
      ticketData.put( Tickets.FIELD_RESOURCE_GUID, st.getResourceID() );
    }
    ticketData.put( Tickets.FIELD_PRIORITY_ID, st.getPriorityID() );
    ticketData.put( Tickets.FIELD_CLASSIFICATION_ID, st.getClassificationID() );
    ticketData.put( Tickets.FIELD_ITIL_ID, st.getItilID() );

    // Null or empty strings leave the field unset, so the Quick-Ticket carries no value for an
    // empty custom field or identifier.
    BiConsumer<TicketField<String>, String> putIfNotEmpty = ( field, value ) -> {
      if ( !StringFunctions.isEmpty( value ) )
      {
        ticketData.putValidOrDefaultValue( field, value );
      }
    };

    putIfNotEmpty.accept( Tickets.getFieldByKey( "custom1" ), st.getCustomField1() );
    putIfNotEmpty.accept( Tickets.getFieldByKey( "custom2" ), st.getCustomField2() );
    putIfNotEmpty.accept( Tickets.getFieldByKey( "custom3" ), st.getCustomField3() );
    putIfNotEmpty.accept( Tickets.getFieldByKey( "custom4" ), st.getCustomField4() );
    putIfNotEmpty.accept( Tickets.FIELD_IDENTIFIER, st.getIdentifier() );

    // edit inquiry text action data (action -22)
    String actionUniqueID = ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT ).getUniqueID();
    // The legacy text and its HTML flag travel together, so HTML text is not stored as plain text.
    ReaStepTextVO inquiryText = ReaStepTextVO.of( st.getTicketText(), st.isHTML() );
    MutableApplicableActionData editInquiryTextActionData = new MutableApplicableActionData( actionUniqueID,
                                                                                             new MutableReaStepData(),
                                                                                             inquiryText,
                                                                                             ExtensionArguments.create() );
    // Action order is fixed: the inquiry-text action always comes first and the authorization
    // action, when present, second.
    List<MutableApplicableActionData> actionsData = new ArrayList<>();
    actionsData.add( editInquiryTextActionData );

    // additional authorization action (action 5) if a resource is assigned to the ticket
    if ( st.getResourceID() != null )
    {
      String authActionUniqueID = ActionManager.getInstance().get( Actions.AKTION_AUTORISIEREN ).getUniqueID();
      ExtensionArguments extArgs = ExtensionArguments.create();
      // The authorization targets the same resource GUID that was put into the resource field
      // above, so both stay consistent.
      extArgs.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, ExtensionArguments.ResourceActionExtensionData.forAuthorizationOfTicket( st.getResourceID() ) );
      MutableApplicableActionData authTicketActionData = new MutableApplicableActionData( authActionUniqueID,
                                                                                          new MutableReaStepData(),
                                                                                          ReaStepTextVO.empty(),
                                                                                          extArgs );
      actionsData.add( authTicketActionData );
    }

    // Ticket field values and the action list are handed to createQuickTicket in one call; a
    // fresh, empty ExtensionArguments is passed for the Quick-Ticket itself.
    GUID qtID = qtManager.createQuickTicket( st.getDisplayName(), ticketData, ExtensionArguments.create(), actionsData );

    // add Quick-Ticket to folder
    GUID folderID = getOrCreateQtFolder( qtManager );
    // The folder is assigned after creation, using the GUID createQuickTicket returned.
    qtManager.setFolder( qtID, folderID );

    return qtID;
  }

  /**
   * Returns the GUID of the special folder for migrated tasks, or creates one if there is no such folder yet.
   *
   * @param qtManager the manager used to work with the relevant database
   * @return the GUID of the special folder which hosts <i>migrated</i> Quick-Tickets
   */
  private GUID getOrCreateQtFolder( @Nonnull QuickTicketManager qtManager )
  {
    // Scans the whole folder structure on each call; the first node whose folder name equals
    // QT_FOLDER_NAME wins, so duplicate folders with that name are never consulted.
    for ( QuickTicketFolderStructureVO.NodeVO node : qtManager.getFolderStructure().getNodes() )
    {
      QuickTicketFolderVO folder = node.getFolder();
      if ( QT_FOLDER_NAME.equals( folder.getFolderName() ) )
      {
        return folder.getID();
      }
    }

    // Reached only when no node matched; the new folder is then found by name on later calls, so
    // all migrated Quick-Tickets share it.
    return qtManager.createFolder( null, QT_FOLDER_NAME, null );
  }

  /**
   * Assembles the task in order: name, activation state, time triggers, lossless flag, the
   * create-from-Quick-Ticket job, then registration with the Task Planner for targetUser.
   */
  private ScheduledTaskMigrationResult createTaskPlannerTaskBasedOn( @Nonnull ScheduledTaskDataSet st, @Nonnull GUID qtID )
  {
    String taskDisplayName = TASK_DISPLAY_NAME_PREFIX + st.getDisplayName();
    TaskDefinition taskDef = new TaskDefinition( taskDisplayName );

    // deactivate the task if there is no next execution time or it lies before the migration
    boolean missingNextExecutionTime = st.getNextExecutionDate() == null;
    boolean nextExecutionTimeInPast = false;
    if ( !missingNextExecutionTime )
    {
      ZonedDateTime nextExecDateAndTime = millisToZonedDateTime( st.getNextExecutionDate() );
      // isBefore is strict: a next execution one hour before migrationDateTime deactivates the
      // task, while one equal to it keeps it active.
      nextExecutionTimeInPast = nextExecDateAndTime.isBefore( migrationDateTime );
    }

    if ( missingNextExecutionTime || nextExecutionTimeInPast )
    {
      // Otherwise activation is left at the TaskDefinition default.
      taskDef.setActivated( false );
    }

    // create new task Time/Custom-Triggers
    AtomicBoolean losslesslyMigrated = new AtomicBoolean( true );
    // Triggers are added in list order; an unknown interval type or unmapped interval value yields
    // an empty list, and the task is then registered with no trigger.
    createTimeTriggersBasedOn( st, losslesslyMigrated ).stream().forEach( e -> taskDef.addTrigger( e ) );

    // an end date of the old task in the future is not carried over to the new task
    if ( st.getEndExecutionDate() != null )
    {
      // Compared against Instant.now(), not migrationDateTime; an end date already past leaves the
      // flag true.
      if ( Instant.ofEpochMilli( st.getEndExecutionDate() ).isAfter( Instant.now() ) )
      {
        losslesslyMigrated.set( false );
      }
    }

    // create new task Job Definition
    JobDefinition createTicketFromQtJobDef = new JobDefinition( "quickticket.taskplanner.createfromquickticketjob" );
    // The job finds its Quick-Ticket through the GUID's string form under the key "quickticketid".
    createTicketFromQtJobDef.setProperty( "quickticketid", qtID.toString() );
    taskDef.addJob( createTicketFromQtJobDef );

    // finally, add the task
    GUID taskID = TaskPlanner.getInstance().addTask( taskDef, targetUser );
    return new ScheduledTaskMigrationResult( qtID, taskID, losslesslyMigrated.get() );
  }

  /**
   * Picks the trigger start and dispatches on interval type: 1 daily, 2 weekly, 3 monthly; each
   * builder may move the start forward or pin it to a day of the month.
   */
  private List<TriggerDefinition> createTimeTriggersBasedOn( @Nonnull ScheduledTaskDataSet st, @Nonnull AtomicBoolean losslesslyMigrated )
  {
    ZonedDateTime nextExecDateAndTime = null;
    if ( st.getNextExecutionDate() != null )
    {
      // Priority is next execution, then start execution, then the migration date; the first
      // non-null wins.
      nextExecDateAndTime = millisToZonedDateTime( st.getNextExecutionDate() );
    }
    else if ( st.getStartExecutionDate() != null )
    {
      nextExecDateAndTime = millisToZonedDateTime( st.getStartExecutionDate() );
    }
    else
    {
      // Keeps the migration date and zone and sets the time to exactly 10:00:00.000.
      nextExecDateAndTime = migrationDateTime.withHour( 10 ).withMinute( 0 ).withSecond( 0 ).withNano( 0 );
    }

    // Any other interval type, including 0 from a SQL NULL, yields no triggers.
    switch ( st.getIntervalType() )
    {
      case 1:
        return createTriggersForDailyIntervals( st, nextExecDateAndTime, losslesslyMigrated );

      case 2:
        return createTriggersForWeeklyIntervals( st, nextExecDateAndTime, losslesslyMigrated );

      case 3:
        return createTriggersForMonthlyIntervals( st, nextExecDateAndTime, losslesslyMigrated );

      default:
        // unknown interval type, no triggers
        return Collections.emptyList();
    }
  }

  private ZonedDateTime millisToZonedDateTime( long millis )
  {
    Instant instant = Instant.ofEpochMilli( millis );
    // Uses the JVM default zone, so weekday and day-of-month checks in the trigger builders depend
    // on the server's zone.
    return ZonedDateTime.ofInstant( instant, ZoneId.systemDefault() );
  }

  private List<TriggerDefinition> createTriggersForDailyIntervals( ScheduledTaskDataSet st, ZonedDateTime nextExecDateAndTime, AtomicBoolean losslesslyMigrated )
  {
    List<TriggerDefinition> triggerDefs = new ArrayList<>();

    if ( st.getDayOption() == 1 )// the task is an only-workdays task
    {
      // DayOfWeek values run Monday 1 to Sunday 7, so only Saturday (6) and Sunday (7) advance; a
      // Saturday start moves two days to Monday.
      while ( nextExecDateAndTime.getDayOfWeek().getValue() > DayOfWeek.FRIDAY.getValue() )
      {
        nextExecDateAndTime = nextExecDateAndTime.plusDays( 1 );
      }

      triggerDefs.add( new TimeTriggerBuilder()
                               .withStartDate( nextExecDateAndTime )
                               .withRepeating( RepeatInterval.WORKDAYS )
                               .create() );
    }
    else
    {
      // Interval 1 maps to DAILY, 2 to 6 to a custom trigger every N days, 7 to WEEKLY; any other
      // value adds no trigger, e.g. interval 3 yields a custom trigger firing every third day from
      // the start.
      switch ( st.getTimeInterval() )
      {
        case 1:
          triggerDefs.add( new TimeTriggerBuilder()
                                   .withStartDate( nextExecDateAndTime )
                                   .withRepeating( RepeatInterval.DAILY )
                                   .create() );
          break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
          triggerDefs.add( createDailyCustomTriggerDef( nextExecDateAndTime, st.getTimeInterval() ) );
          break;
        case 7:
          triggerDefs.add( new TimeTriggerBuilder()
                                   .withStartDate( nextExecDateAndTime )
                                   .withRepeating( RepeatInterval.WEEKLY )
                                   .create() );
          break;
      }
    }

    return triggerDefs;
  }

  private List<TriggerDefinition> createTriggersForWeeklyIntervals( ScheduledTaskDataSet st, ZonedDateTime nextExecDateAndTime, AtomicBoolean losslesslyMigrated )
  {
    List<TriggerDefinition> triggerDefs = new ArrayList<>();

    // Only the WEEKLY and TWOWEEKS cases shift the start; the custom cases instead pass the
    // weekday as a trigger property.
    if ( st.getTimeInterval() == 1 || st.getTimeInterval() == 2 )
    {
      // Advances day by day until the weekday matches the day option, e.g. day option 2
      // (Wednesday) with a Friday start moves five days to the next Wednesday.
      while ( !doesDayOfWeekMatch( st, nextExecDateAndTime ) )
      {
        nextExecDateAndTime = nextExecDateAndTime.plusDays( 1 );
      }
    }

    switch ( st.getTimeInterval() )
    {
      case 1:
        triggerDefs.add( createTimeTriggerDef( nextExecDateAndTime, RepeatInterval.WEEKLY ) );
        break;
      case 2:
        triggerDefs.add( createTimeTriggerDef( nextExecDateAndTime, RepeatInterval.TWOWEEKS ) );
        break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        // Intervals 3 to 25 become a custom trigger every N weeks on the weekday from the day
        // option, with the start left unadjusted; values above 25 add no trigger.
        triggerDefs.add( createWeeklyCustomTriggerDef( nextExecDateAndTime, st.getTimeInterval(), st.getDayOption() ) );
        break;
    }

    return triggerDefs;
  }

  private List<TriggerDefinition> createTriggersForMonthlyIntervals( ScheduledTaskDataSet st, ZonedDateTime nextExecDateAndTime, AtomicBoolean losslesslyMigrated )
  {
    // Interval 1 has its own handling, 3 and 12 map to quarterly and yearly, and every other value
    // from 2 to 36 becomes a custom trigger every N months.
    switch ( st.getTimeInterval() )
    {
      case 1:
        return createTriggersForMonthlyIntervals_1_month( st, nextExecDateAndTime );
      case 2:
        return createTriggersForMonthlyIntervals_any_months( st, nextExecDateAndTime, 2 );
      case 3:
        return createTriggersForMonthlyIntervals_3_or_12_months( st, nextExecDateAndTime, 3 );
      case 4:
        return createTriggersForMonthlyIntervals_any_months( st, nextExecDateAndTime, 4 );
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        return createTriggersForMonthlyIntervals_any_months( st, nextExecDateAndTime, st.getTimeInterval() );
      case 12:
        return createTriggersForMonthlyIntervals_3_or_12_months( st, nextExecDateAndTime, 12 );
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
        return createTriggersForMonthlyIntervals_any_months( st, nextExecDateAndTime, st.getTimeInterval() );
    }

    // Reached for intervals outside 1 to 36, so such monthly tasks get no trigger.
    return Collections.emptyList();
  }

  private List<TriggerDefinition> createTriggersForMonthlyIntervals_1_month( ScheduledTaskDataSet st, ZonedDateTime nextExecDateAndTime )
  {
    List<TriggerDefinition> triggerDefs = new ArrayList<>();

    // Interval type option 0 selects a built-in monthly trigger chosen by day option; options 1 to
    // 8 go to the custom monthly builder with an interval of one month.
    switch ( st.getIntervalTypeOption() )
    {
      case 0:
        switch ( st.getDayOption() )
        {
          case 0:
            // fall through
          case 1:
            // fall through
          case 2:
            // fall through
          case 3:
            // fall through
          case 4:
            // Day options 0 to 4 map to FIRST through LAST via dayOptionToMonthlyDayCardinality.
            triggerDefs.add( createMonthlyTimeTriggerDef( nextExecDateAndTime, dayOptionToMonthlyDayCardinality( st.getDayOption() ) ) );
            break;
          case 5:
            // Day option 5 moves the start forward to the next 15th and uses MonthlyDay.INITIAL,
            // e.g. a start on the 20th becomes the 15th of the following month.
            nextExecDateAndTime = addDaysToReachSpecifiedDayOfMonth( nextExecDateAndTime, 15 );
            triggerDefs.add( createMonthlyTimeTriggerDef( nextExecDateAndTime, MonthlyDay.INITIAL ) );
            break;
          default:
            /*
             * Leaves the triggers list empty when the current day option is nonsense.
             */
            break;
        }
        break;
      case 1:
        // fall through
      case 2:
        // fall through
      case 3:
        // fall through
      case 4:
        // fall through
      case 5:
        // fall through
      case 6:
        // fall through
      case 7:
        // fall through
      case 8:
        triggerDefs.addAll( createTriggersForMonthlyIntervals_any_months( st, nextExecDateAndTime, 1 ) );
        break;
      default:
        // leaves the triggers list empty; the intervalTypeOption has a nonsense value
        return triggerDefs;
    }

    return triggerDefs;
  }

  /**
   * Translates an interval type option into the custom.monthly.day value: options 2 to 8 give the
   * ISO weekday numbers Monday 1 to Sunday 7, while 1 and 0 give 9 and 8.
   */
  private int intervalTypeOptionToCustomMonthlyDay( int intervalTypeOption )
  {
    switch ( intervalTypeOption )
    {
      case 1:
        return 9;
      case 2:
        return DayOfWeek.MONDAY.getValue();
      case 3:
        return DayOfWeek.TUESDAY.getValue();
      case 4:
        return DayOfWeek.WEDNESDAY.getValue();
      case 5:
        return DayOfWeek.THURSDAY.getValue();
      case 6:
        return DayOfWeek.FRIDAY.getValue();
      case 7:
        return DayOfWeek.SATURDAY.getValue();
      case 8:
        return DayOfWeek.SUNDAY.getValue();
      case 0:
        return 8;
    }

    // The exception escapes through the trigger builders into migrateData, which then deletes the
    // Quick-Ticket and rethrows.
    throw new IllegalArgumentException( "Illegal=" + intervalTypeOption );
  }

  /**
   * Day options 0 to 4 map to FIRST, SECOND, THIRD, FOURTH and LAST; any other value throws, e.g.
   * day option 6 on a monthly task aborts that row's migration.
   */
  private MonthlyDay dayOptionToMonthlyDayCardinality( int dayOption )
  {
    switch ( dayOption )
    {
      case 0: // 1st
        return MonthlyDay.FIRST;
      case 1: // 2nd
        return MonthlyDay.SECOND;
      case 2: // 3rd
        return MonthlyDay.THIRD;
      case 3: // 4th
        return MonthlyDay.FOURTH;
      case 4: // last
        return MonthlyDay.LAST;

      default:
        throw new IllegalArgumentException( "dayOption=" + dayOption );
    }
  }

  /**
   * Used for 3- and 12-month intervals; interval type option 0 picks a built-in QUARTERLY or
   * YEARLY trigger, options 1 to 8 a custom monthly trigger with the same month count.
   */
  private List<TriggerDefinition> createTriggersForMonthlyIntervals_3_or_12_months( ScheduledTaskDataSet st, ZonedDateTime nextExecDateAndTime, int monthlyInterval )
  {
    List<TriggerDefinition> triggerDefs = new ArrayList<>();

    switch ( st.getIntervalTypeOption() )
    {
      case 0:
        // Resolved only for option 0; an interval other than 3 or 12 throws, but the dispatcher
        // passes only those two values.
        RepeatInterval repeatInterval = null;
        switch ( monthlyInterval )
        {
          case 3:
            repeatInterval = RepeatInterval.QUARTERLY;
            break;
          case 12:
            repeatInterval = RepeatInterval.YEARLY;
            break;
          default:
            throw new IllegalArgumentException( "Incorrect value of monthly interval: " + monthlyInterval );
        }

        switch ( st.getDayOption() )
        {
          case 0:
            // Day options 0 to 3 pin the start to day 1 to 4 of the same month, which can move it
            // earlier, e.g. a start on the 20th with day option 0 becomes the 1st of that month.
            nextExecDateAndTime = nextExecDateAndTime.withDayOfMonth( 1 );
            triggerDefs.add( createTimeTriggerDef( nextExecDateAndTime, repeatInterval ) );
            break;
          case 1:
            nextExecDateAndTime = nextExecDateAndTime.withDayOfMonth( 2 );
            triggerDefs.add( createTimeTriggerDef( nextExecDateAndTime, repeatInterval ) );
            break;
          case 2:
            nextExecDateAndTime = nextExecDateAndTime.withDayOfMonth( 3 );
            triggerDefs.add( createTimeTriggerDef( nextExecDateAndTime, repeatInterval ) );
            break;
          case 3:
            nextExecDateAndTime = nextExecDateAndTime.withDayOfMonth( 4 );
            triggerDefs.add( createTimeTriggerDef( nextExecDateAndTime, repeatInterval ) );
            break;
          case 4: // last
            // The last day has no fixed day number, so it is expressed as a custom monthly trigger
            // with cardinality LAST.
            triggerDefs.addAll( createTriggersForMonthlyIntervals_any_months( st, nextExecDateAndTime, monthlyInterval ) );
            break;
          case 5:
            // Unlike addDaysToReachSpecifiedDayOfMonth, withDayOfMonth stays in the same month, so
            // a start on the 20th moves back to the 15th.
            nextExecDateAndTime = nextExecDateAndTime.withDayOfMonth( 15 );
            triggerDefs.add( createTimeTriggerDef( nextExecDateAndTime, repeatInterval ) );
            break;
          default:
            // Day options outside 0 to 5 add no trigger.
            break;
        }
        break;
      case 1:
        // fall through
      case 2:
        // fall through
      case 3:
        // fall through
      case 4:
        // fall through
      case 5:
        // fall through
      case 6:
        // fall through
      case 7:
        // fall through
      case 8:
        triggerDefs.addAll( createTriggersForMonthlyIntervals_any_months( st, nextExecDateAndTime, monthlyInterval ) );
        break;
      default:
        // leaves the triggers list empty; the intervalTypeOption has a nonsense value
        return triggerDefs;
    }

    return triggerDefs;
  }

  /**
   * Builds one custom trigger repeating every monthlyInterval months; the cardinality comes from
   * the day option and the day selection from the interval type option.
   */
  private List<TriggerDefinition> createTriggersForMonthlyIntervals_any_months( ScheduledTaskDataSet st, ZonedDateTime nextExecDateAndTime, int monthlyInterval )
  {
    List<TriggerDefinition> triggerDefs = new ArrayList<>();

    switch ( st.getDayOption() )
    {
      case 5:
        // Day option 5 first moves the start forward to the next 15th and then uses INITIAL as the
        // cardinality.
        nextExecDateAndTime = addDaysToReachSpecifiedDayOfMonth( nextExecDateAndTime, 15 );
        triggerDefs.add( createMonthlyCustomTriggerDef( nextExecDateAndTime, monthlyInterval, MonthlyDay.INITIAL, intervalTypeOptionToCustomMonthlyDay( st.getIntervalTypeOption() ) ) );
        break;
      default:
        // Any day option other than 0 to 5 throws from dayOptionToMonthlyDayCardinality.
        triggerDefs.add( createMonthlyCustomTriggerDef( nextExecDateAndTime, monthlyInterval, dayOptionToMonthlyDayCardinality( st.getDayOption() ), intervalTypeOptionToCustomMonthlyDay( st.getIntervalTypeOption() ) ) );
        break;
    }

    return triggerDefs;
  }

  /**
   * Steps forward one day at a time, keeping the time of day, and returns the date unchanged when
   * it already has that day of the month; every month has a 15th, so the calls with 15 end within
   * a month.
   */
  private ZonedDateTime addDaysToReachSpecifiedDayOfMonth( ZonedDateTime date, int dayOfMonth )
  {
    while ( date.getDayOfMonth() != dayOfMonth )
    {
      date = date.plusDays( 1 );
    }
    return date;
  }

  private TriggerDefinition createTimeTriggerDef( ZonedDateTime startDate, RepeatInterval repeatInterval )
  {
    TimeTriggerBuilder builder = new TimeTriggerBuilder().withStartDate( startDate ).withRepeating( repeatInterval );

    // A MONTHLY start on the 28th to 31st is treated as the last day of each month rather than
    // that fixed day number.
    if ( repeatInterval == RepeatInterval.MONTHLY && startDate.getDayOfMonth() >= 28 )
    {
      /*
       * Select always the last day of a month.
       */
      builder.withMonthlyDay( MonthlyDay.LAST );
    }

    return builder.create();
  }

  private TriggerDefinition createMonthlyTimeTriggerDef( ZonedDateTime startDate, MonthlyDay dayOfMonth )
  {
    // The cardinality passed in fixes which occurrence in each month fires, independent of the
    // start's day number.
    return new TimeTriggerBuilder().withStartDate( startDate )
                                   .withRepeating( RepeatInterval.MONTHLY )
                                   .withMonthlyDay( dayOfMonth )
                                   .create();
  }

  private TriggerDefinition createWeeklyCustomTriggerDef( ZonedDateTime startDate, int timeInterval, int dayOption )
  {
    TriggerDefinition definition = new TriggerDefinition( "trigger.time" );
    // Both start properties hold the same epoch milliseconds; toEpochSecond times 1000 drops any
    // sub-second part.
    definition.setProperty( "start.day", String.valueOf( startDate.toEpochSecond() * 1000 ) );
    definition.setProperty( "start.time", String.valueOf( startDate.toEpochSecond() * 1000 ) );
    definition.setProperty( "repeat.select", RepeatInterval.CUSTOM.name() );
    // custom interval type 2: weekly
    definition.setProperty( "custom.intervaltype", String.valueOf( 2 ) );
    definition.setProperty( "custom.interval", String.valueOf( timeInterval ) );
    // Day option 0 gives MONDAY and 6 gives SUNDAY; DayOfWeek.of throws a DateTimeException for
    // results outside 1 to 7.
    definition.setProperty( "custom.weekly.dayofweek", DayOfWeek.of( dayOption + 1 ).name() );
    return definition;
  }

  private TriggerDefinition createMonthlyCustomTriggerDef( ZonedDateTime startDate, int timeInterval, MonthlyDay cardinality, int dayOfMonthSelection )
  {
    TriggerDefinition definition = new TriggerDefinition( "trigger.time" );
    // Same start encoding as the weekly custom trigger: whole seconds converted to milliseconds.
    definition.setProperty( "start.day", String.valueOf( startDate.toEpochSecond() * 1000 ) );
    definition.setProperty( "start.time", String.valueOf( startDate.toEpochSecond() * 1000 ) );
    definition.setProperty( "repeat.select", RepeatInterval.CUSTOM.name() );
    // custom interval type 3: monthly
    definition.setProperty( "custom.intervaltype", String.valueOf( 3 ) );
    definition.setProperty( "custom.interval", String.valueOf( timeInterval ) );
    // Stored as the enum name and the plain number, e.g. LAST and 8 for day option 4 with interval
    // type option 0.
    definition.setProperty( "custom.monthly.cardinality", cardinality.name() );
    definition.setProperty( "custom.monthly.day", String.valueOf( dayOfMonthSelection ) );
    return definition;
  }

  private TriggerDefinition createDailyCustomTriggerDef( ZonedDateTime startDate, int dailyInterval )
  {
    // Accepts exactly the 2 to 6 range that createTriggersForDailyIntervals routes here; 1 and 7
    // use the built-in DAILY and WEEKLY repeats instead.
    if ( dailyInterval < 2 || dailyInterval > 6 )
    {
      throw new IllegalArgumentException( "Incorrect value of daily interval: " + dailyInterval );
    }

    TriggerDefinition definition = new TriggerDefinition( "trigger.time" );
    definition.setProperty( "start.day", String.valueOf( startDate.toEpochSecond() * 1000 ) );
    definition.setProperty( "start.time", String.valueOf( startDate.toEpochSecond() * 1000 ) );
    definition.setProperty( "repeat.select", RepeatInterval.CUSTOM.name() );
    // custom interval type 1: daily
    definition.setProperty( "custom.intervaltype", String.valueOf( 1 ) );
    definition.setProperty( "custom.interval", String.valueOf( dailyInterval ) );
    return definition;
  }

  private boolean doesDayOfWeekMatch( ScheduledTaskDataSet st, ZonedDateTime date )
  {
    // Day option 0 stands for Monday through 6 for Sunday, e.g. a Thursday (value 4) matches day
    // option 3.
    return ( st.getDayOption() == ( date.getDayOfWeek().getValue() - 1 ) );
  }
}
