/*
 * Migrates legacy workflow data into ordinary tickets and builds a global view that lists the
 * tickets still open from those workflows. execute reads the database configuration and checks
 * through JDBC metadata whether the table tblWFaktiv exists. It then walks its rows grouped by
 * main ticket: markMainTicket runs once per main ticket, and migrateSubStepTicket runs for each
 * row to rename, annotate and link the sub ticket. Afterwards execute sets a flag on actions -8
 * and -20 and on status -217 and stores a persistence marker. The view is built only later, when
 * vetoFinished sees the ticket manager veto type finish while that marker exists, so execute must
 * run first.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.workflow;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoType;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Setup wizard step which migrates the old workflows, which are replaced by processes
 *
 */
public class WorkflowMigrationStep extends AutoSetupStep implements ServerPluginManagerListener
{
    /**
     * The key of this step
     */
    public static final StepKey WORKFLOW_MIGRATION_KEY = new StepKey("workflowmigration");

    /**
     * Supplies the JDBC connection that execute uses; it is set once in the constructor and used
     * nowhere else.
     */
    private DatabaseConnectionFactory connectionFactory;

    /**
     * Creates a new {@link WorkflowMigrationStep}
     *
     * @param connectionFactory The connection factory for the database connection
     */
    public WorkflowMigrationStep( DatabaseConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StepKey stepKey()
    {
        return WORKFLOW_MIGRATION_KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStepDisplayName()
    {
        return HelpDeskSetupWizardPlugin.MSG.getMsg( "migration.workflow.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks()
    {
        // Reports pending work whatever the state of the database, so nothing in this class lets
        // the step skip itself.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable Version getMigrationVersion()
    {
        return new Version( "24.4.87" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
    {
        // The database configurations are held as one JSON string under the DB_CONFIGS key, and
        // only the entry named "HDS" is used for the driver class, catalog and schema lookup
        // below.
        DatabaseConfigInfoList list = new Json()
                                                        .fromJson( ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS.getKey() ),
                                                                   DatabaseConfigInfoList.class );
        DatabaseConfigInfo dbConfig = list.get( "HDS" );

        // Try-with-resources closes the statement and then the connection, also when the migration
        // throws; an SQLException is wrapped at the catch below.
        try (Connection connection = connectionFactory.getConnectionFromCurrentConfiguration();
             Statement statement = connection.createStatement())
        {
            // Loads the driver class named in the configuration; if the class cannot be found, the
            // ClassNotFoundException is turned into a StepExecutionException by the same catch.
            LoaderUtils.classForName( dbConfig.getDriverClassName(), this );

            // Check if the old workflow table "tblWFaktiv" exists
            boolean hasWorkflowTable = false;
            // The schema pattern is the upper-cased database user for the inetora driver and null
            // for every other driver, and null tells JDBC not to filter by schema; only objects of
            // type TABLE are matched.
            try (ResultSet set = connection.getMetaData()
                                           .getTables( dbConfig.getCatalogForConnection(),
                                                       DatabaseConfigInfo.DatabaseType.inetora
                                                                                              .equals( dbConfig
                                                                                                               .getDriver() )
                                                                                                                              ? dbConfig
                                                                                                                                        .getUser()
                                                                                                                                        .toUpperCase()
                                                                                                                              : null,
                                                       "tblWFaktiv",
                                                       new String[]{ "TABLE" } ))
            {
                // A single matching row is enough to treat the table as present, so the row
                // contents are never read.
                hasWorkflowTable = set.next();
            }

            if( hasWorkflowTable )
            {
                // Get the table content and start workflow migration
                try (ResultSet resultSet = statement.executeQuery( "Select * from tblWFaktiv ORDER BY HauptAuftrag" ))
                {
                    // Stays null until the first row, so the first row always counts as a new
                    // group.
                    Integer lastMainTicket = null;

                    boolean hasWorkflows = false;
                    while( resultSet.next() )
                    {
                        int mainTicketId = resultSet.getInt( "HauptAuftrag" );
                        String wfName = resultSet.getString( "WFName" );

                        // lastMainTicket is unboxed for the comparison, so ids are compared by
                        // value. For rows with HauptAuftrag 10, 10, 12, markMainTicket runs for 10
                        // and then for 12, while all three rows still reach migrateSubStepTicket;
                        // a main ticket's note carries the WFName of the first row in its group.
                        if( lastMainTicket == null || lastMainTicket != mainTicketId )
                        {
                            lastMainTicket = mainTicketId;
                            markMainTicket( lastMainTicket, wfName );
                            // Set by any row at all, so an existing but empty table produces
                            // neither the info message nor the view marker.
                            hasWorkflows = true;
                        }

                        int ticketId = resultSet.getInt( "TeilAuftrag" );
                        int endOfStep1 = resultSet.getInt( "Ende1" );
                        // A value of 0 makes migrateSubStepTicket name a single earlier step
                        // instead of two.
                        int endOfStep2 = resultSet.getInt( "Ende2" ); // 0 if not exists
                        // lastMainTicket holds the same value as mainTicketId here, because it was
                        // updated above whenever the two differed.
                        migrateSubStepTicket( ticketId, lastMainTicket, endOfStep1, endOfStep2, wfName );
                    }

                    if( hasWorkflows )
                    {
                        // Tells the wizard user that workflows were converted; the text is looked
                        // up only when the supplier is called.
                        StepExecutionWarnings.get()
                                             .info( () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "migration.workflow.info" ) );
                        // Creating the view is deferred: only this marker is stored here, and
                        // vetoFinished later consumes it and builds the view.
                        Persistence.getInstance()
                                   .resolve( "setup_workflowmigration_createWFView" )
                                   .setString( "create" );
                    }
                }
            }

            // update the old workflow actions and status if they are not deleted
            ActionManager actionManager = ActionManager.getInstance();
            // The same rewrite runs for actions -8 and -20. Each is skipped when it is missing or
            // already deleted, so a later run leaves deleted entries alone.
            ActionVO reaAction = actionManager.get( -8 );
            if( reaAction != null && !reaAction.isDeleted() )
            {
                // Rebuilds the action from its own values, changing only the eighth constructor
                // argument, which is passed as true.
                actionManager.update( new ActionVO( reaAction.getId(),
                                                    reaAction.getDisplayValue(),
                                                    reaAction.getStatusID(),
                                                    reaAction.isInternal(),
                                                    reaAction.getBillingType(),
                                                    reaAction.getLumpSumType(),
                                                    reaAction.getFixedCharge(),
                                                    true,
                                                    reaAction.getSpecial(),
                                                    reaAction.isHidden() ) );
            }
            reaAction = actionManager.get( -20 );
            if( reaAction != null && !reaAction.isDeleted() )
            {
                actionManager.update( new ActionVO( reaAction.getId(),
                                                    reaAction.getDisplayValue(),
                                                    reaAction.getStatusID(),
                                                    reaAction.isInternal(),
                                                    reaAction.getBillingType(),
                                                    reaAction.getLumpSumType(),
                                                    reaAction.getFixedCharge(),
                                                    true,
                                                    reaAction.getSpecial(),
                                                    reaAction.isHidden() ) );
            }
            // Status -217 gets the same treatment: every field is copied and only the fourth
            // constructor argument is set to true.
            StatusVO statusVO = StatusManager.getInstance().get( -217 );
            if( statusVO != null && !statusVO.isDeleted() )
            {
                StatusManager.getInstance()
                             .update( new StatusVO( statusVO.getId(),
                                                    statusVO.getDisplayValue(),
                                                    statusVO.getImageName(),
                                                    true,
                                                    statusVO.isInternal() ) );
            }

        }
        catch( SQLException | ClassNotFoundException e )
        {
            // Both checked failures, JDBC errors and a missing driver class, reach the wizard as
            // one StepExecutionException that keeps the cause.
            throw new StepExecutionException( e );
        }
    }

    /**
     * Builds and stores a global ticket view for the supporters group. It is called only from
     * vetoFinished, once per stored marker.
     */
    private void createOldWorkflowsView()
    {
        SetupLogger.LOGGER.info( "[Workflow] Create View for old workflows" );

        // German description text stored with the view; it says the view can be removed once no
        // matching tickets remain.
        String description = "Zeigt Tickets von alten Workflows, die noch abgearbeitet werden müssen. "
                             + "Workflows werden durch Prozesse ersetzt. "
                             + "Diese View kann gelöscht werden, sobald keine entsprechenden Tickets mehr vorhanden sind.";

        String fieldName = Tickets.FIELD_SUBJECT.getKey();
        // The filter starts with opentickets| followed by subject terms. For a subject key k it
        // reads: opentickets|k:"WF" k:"Haupt" OR k:"Nr". This lines up with the "WF-Haupt:" and
        // "WF-Nr.:" prefixes that markMainTicket and migrateSubStepTicket write. The view gets a
        // newly generated GUID as its id and "Alte Workflows" as its name.
        CustomTicketViewDefinition definition = CustomTicketViewDefinition.createGlobalView( "opentickets|"
                                                                                             + fieldName
                                                                                             + ":\"WF\" "
                                                                                             + fieldName
                                                                                             + ":\"Haupt\" OR "
                                                                                             + fieldName
                                                                                             + ":\"Nr\"",
                                                                                            null,
                                                                                            List.of( HDUsersAndGroups.GROUPID_SUPPORTERS ),
                                                                                            GUID.generateNew()
                                                                                                .toString(),
                                                                                            "Alte Workflows",
                                                                                            description );

        // Stores the view inside a privileged scope that try-with-resources closes right after the
        // put.
        try (UserAccountScope userAccountScope = UserAccountScope.createPrivileged())
        {
            TicketViewManager.getInstance().putView( definition );
        }
    }

    /**
     * Renames one sub ticket, clears its owner, adds a note and links it to its main ticket. The
     * subject and owner change is made even for closed or bundled tickets, but the note is added
     * only to open tickets that are not bundle slaves.
     */
    private void migrateSubStepTicket( int subTicketId, Integer mainTicketId, int endOfStep1, int endOfStep2,
                                       String wfName )
    {
        try (UserAccountScope userAccountScope = UserAccountScope.createPrivileged())
        {
            // The ticket is read once, before any change, so the status and bundle checks below
            // use the state the ticket had before this step. In a privileged scope.
            TicketVO ticketVO = TicketManager.getReader().getTicket( subTicketId );

            // Update the subject
            MutableTicketData data = MutableTicketData.ofSingle( Tickets.FIELD_SUBJECT,
                                                                 "WF-Nr.: " + mainTicketId + " "
                                                                                           + ticketVO.getSubject() );

            // remove the owner from the ticket
            data.put( Tickets.FIELD_OWNER_GUID, null );
            // The subject and the cleared owner go through inner operations in one manipulation.
            // For example, sub ticket subject "Install" with main ticket 10 becomes "WF-Nr.: 10
            // Install".
            TicketManager.getManipulator()
                         .performManipulation( m -> TicketManager.extending()
                                                                 .getTicketInnerOperations()
                                                                 .updateTicketData( m.changeExistingTicket( subTicketId ),
                                                                                    data ) );

            // Only open tickets which are not part of a bundle are changed
            if( !Status.isClosedOrDeletedStatus( ticketVO.getStatusID() ) && !ticketVO.isSlaveInBundle() )
            {
                // Tickets in status -217 get action 5, whose note explains which earlier steps
                // must be finished first; all other open tickets get a plain note from the else
                // branch.
                if( ticketVO.getStatusID() == -217 )
                {
                    String nextSteps;
                    // With Ende1 3 and Ende2 0 the text reads "nach dem Teilschritt 3"; with 3 and
                    // 4 it reads "nach den Teilschritten 3 und 4".
                    if( endOfStep2 == 0 )
                        nextSteps = String.format( "nach dem Teilschritt %d", endOfStep1 );
                    else
                        nextSteps = String.format( "nach den Teilschritten %d und %d", endOfStep1, endOfStep2 );

                    // The %d placeholder takes the boxed main ticket id, and the German note names
                    // the workflow and the linked main ticket.
                    String text = String.format( "Dies ist ein Teilschritt vom ehemaligen Workflow '%s'. Workflows werden ab Version 24.4. durch Prozesse ersetzt. Die bisherigen Workflow-Automatismen greifen nicht mehr. \n\n"
                                         + "Das Hauptticket zu diesen Workflow war Nr. %d und wurde verlinkt. Dieses Ticket wurde aktiviert, muss nach dem ursprünglichen Workflow aber erst %s bearbeitet werden. Dieses Ticket kann normal beendet werden.",
                                         wfName,
                                         mainTicketId,
                                         nextSteps );

                    // Activates the ticket
                    TicketManager.getManipulator()
                                 .performManipulation( m -> TicketManager.extending()
                                                                         .getTicketInnerOperations()
                                                                         .applyAction( m.changeExistingTicket( subTicketId ),
                                                                                       new MutableReaStepData(),
                                                                                       ReaStepTextVO.of( text, false ),
                                                                                       (ActionVO)ActionManager.getInstance()
                                                                                                              .get( 5 ),
                                                                                       ExtensionArguments.create() ) );

                }
                else
                {
                    // Note on the ticket that it was a sub step of a workflow
                    String text = String.format( "Dies ist ein Teilschritt vom ehemaligen Workflow '%s'. Workflows werden ab Version 24.4. durch Prozesse ersetzt. Die bisherigen Workflow-Automatismen greifen nicht mehr. \n\n"
                                         + "Das Hauptticket zu diesen Workflow war Nr. %d und wurde verlinkt. Dieses Ticket kann normal beendet werden.",
                                         wfName,
                                         mainTicketId );

                    // Action -12 is not applied as stored: a copy with status -100 and special
                    // flag 0 is applied, together with the note that the ticket was a workflow
                    // step.
                    TicketManager.getManipulator()
                                 .applyAction( subTicketId,
                                               new MutableReaStepData(),
                                               ReaStepTextVO.of( text, false ),
                                               ((ActionVO)ActionManager.getInstance()
                                                                       .get( -12 )).copyActionWithChangedStatusAndSpecialFlag( -100,
                                                                                                                                 0 ),
                                               ExtensionArguments.create() );
                }
            }
            // Runs for every row, including closed and bundled sub tickets, so each sub ticket
            // ends up linked to its main ticket in both directions even when the main ticket
            // itself was left unchanged.
            TicketManager.getTicketLinking().addBidirectionalLinkBetween( subTicketId, mainTicketId );
        }
    }

    /**
     * Marks the main ticket of one workflow group with a subject prefix and a note. Closed,
     * deleted or bundle-slave tickets are returned from unchanged.
     */
    private void markMainTicket( int mainTicketId, String wfName )
    {
        try (UserAccountScope userAccountScope = UserAccountScope.createPrivileged())
        {
            TicketVO ticketVO = TicketManager.getReader().getTicket( mainTicketId );
            int statusID = ticketVO.getStatusID();
            // Leaving these tickets alone means neither their subject prefix nor their note
            // appears, so the view filter will not match them through "Haupt".
            if( Status.isClosedOrDeletedStatus( statusID ) )
                return;

            // Don't change any state of this ticket
            if( ticketVO.isSlaveInBundle() )
                return;

            // For example, subject "Setup" becomes "WF-Haupt: Setup", which the view filter
            // matches.
            TicketManager.getManipulator()
                         .updateTicketData( mainTicketId,
                                            MutableTicketData.ofSingle( Tickets.FIELD_SUBJECT,
                                                                        "WF-Haupt: " + ticketVO.getSubject() ) );

            String text = String.format( "Dies ist das Hauptticket vom ehemaligen Workflow '%s'. Workflows werden ab Version 24.4. durch Prozesse ersetzt. Die bisherigen Workflow-Automatismen greifen nicht mehr. \n\n"
                                 + "Alle zu diesem Workflow gehörenden Tickets wurden verlinkt. Alle zu diesen Workflow gehörenden Teilschritte wurden sichtbar gestellt und können normal beendet werden. Dieses Ticket muss manuell beendet werden, wenn die Teilschritte erledigt sind. Ebenso müssen die Teilschritte manuell beendet werden, wenn das Hauptticket (dieses Ticket) beendet wird.",
                                 wfName );

            // Uses the same modified copy of action -12 as sub tickets (status -100, special flag
            // 0), so main and sub tickets end in the same status.
            TicketManager.getManipulator()
                         .applyAction( mainTicketId,
                                       new MutableReaStepData(),
                                       ReaStepTextVO.of( text, false ),
                                       ((ActionVO)ActionManager.getInstance()
                                                               .get( -12 )).copyActionWithChangedStatusAndSpecialFlag( -100,
                                                                                                                         0 ),
                                       ExtensionArguments.create() );
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        // The fixed priority constant decides where this step runs among the other setup steps.
        return SetupStepPriorities.priority4560;
    }

    /**
     * Creates the info message shown while this step is executed
     *
     * @param config the configuration of this step
     * @return the info message getter
     */
    public InfoMessageGetter createExecutionInfoMessage( EmptyStepConfig config )
    {
        // The lambda looks up the localized message each time it is called, not when it is
        // created.
        return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "migration.workflow.executionMessage" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void vetoFinished( @Nullable VetoType vetoType )
    {
        if( vetoType == TicketManagerVetoPower.TYPE )
        {
            PersistenceEntry entry = Persistence.getInstance()
                                                    .resolve( "setup_workflowmigration_createWFView" );
            // The marker exists only after execute has found workflow rows and before a view has
            // been built. Deleting it before createOldWorkflowsView means a later veto finish does
            // not build a second view.
            if( entry.exists() )
            {
                entry.deleteValue();
                createOldWorkflowsView();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
    {
        // Delegates so that both method names return the same message supplier.
        return createExecutionInfoMessage( configuration );
    }
}
