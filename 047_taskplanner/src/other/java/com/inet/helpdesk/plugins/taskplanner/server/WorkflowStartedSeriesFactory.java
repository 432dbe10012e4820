/*
 * Provides a task planner series type over tickets that had a workflow started, configured by one
 * optional workflow filter. getInformation and getSummary both go through
 * createWorkflowSelectField. That method loads every workflow from the database through
 * getWorkflows, fills the id-to-name cache and builds the select field; getSummary then reads the
 * cache to name the filtered workflow. createInstanceFrom hands the definition to
 * WorkflowStartedSeries, which reads the same filter property, and getKeys declares the ticket id
 * as the series' key. WorkflowStartedTriggerFactory reuses the static workflow helpers.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Series factory for workflows started.
 */
public class WorkflowStartedSeriesFactory extends SeriesFactory<WorkflowStartedSeries>
{

    /**
     * {@link SeriesFactory}s have an extension name.
     */
    public final static String EXTENSION_NAME = "series.helpdesk.workflow-started";

    /**
     * Series property holding the id of the workflow to filter by; empty for any workflow.
     */
    public final static String PROPERTY_WORKFLOW_FILTER = "workflowFilter";

    /**
     * Rows are ordered by workflow name, so the options follow that order after the leading "any"
     * entry.
     */
    private final static String SQL_GET_WORKFLOWS = "SELECT * FROM tblWorkFlows ORDER BY WorkFlowBez";

    /**
     * Id-to-name cache. It is filled while getInformation builds the select field and read by
     * getSummary, which also refills it when an id is missing.
     */
    private Map<Integer, String> workflows = new HashMap<>();


    /**
     * @param extensionName the extensionName of the item {@link SeriesDefinition}
     */
    public WorkflowStartedSeriesFactory( String extensionName )
    {
        super( extensionName );
    }

    @Override
    public SeriesInfo getInformation( @Nullable GUID guid )
    {
        ArrayList<Field> fields = new ArrayList<>();
        // Besides adding the field, this call fills the workflows cache that getSummary reads.
        createWorkflowSelectField( fields, workflows );

        URL icon = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/startworkflow_series_32.png" );
        return new SeriesInfo( getExtensionName(),
                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "WorkflowStartedSeries.name" ),
                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "WorkflowStartedSeries.description" ), icon,
                               "taskplanner.series.workflow-started", fields );
    }

    /**
     * @return the connection factory.
     */
    protected static ConnectionFactory getConnectionFactory()
    {
        return (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    }


    /**
     * The first entry has an empty key, meaning any workflow. Each following entry uses the WfmID
     * as a decimal string key and WorkFlowBez as the display text. On SQLException the error is
     * logged and the entries gathered so far are returned, so callers always receive at least the
     * "any" entry.
     */
    public static ArrayList<LocalizedKey> getWorkflows()
    {
        ArrayList<LocalizedKey> values = new ArrayList<>();
        values.add( new LocalizedKey( "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "WorkflowFilter.any" ) ) );
        ConnectionFactory factory = getConnectionFactory();
        // Try-with-resources closes the result set, the statement and the connection, in that
        // order, even when reading fails.
        try ( Connection connection = factory.getConnection();
                PreparedStatement st = connection.prepareStatement( SQL_GET_WORKFLOWS );
                ResultSet rs = st.executeQuery() )
        {
            while ( rs.next() )
            {
                int wfid = rs.getInt( "WfmID" );
                String wfName = rs.getString( "WorkFlowBez" );
                values.add( new LocalizedKey( "" + wfid, wfName ) );
            }
        }
        catch ( SQLException exception )
        {
            HDLogger.error( exception );
        }
        return values;
    }

    /**
     * Every non-blank key is parsed and put into the given map, which skips the "any" entry. Map
     * entries are only added or replaced here, so the name of a workflow that has since been
     * deleted stays cached. The new select field is appended to the given list.
     */
    static void createWorkflowSelectField( ArrayList<Field> fields, Map<Integer, String> workflows )
    {
        ArrayList<LocalizedKey> values = getWorkflows();
        values.forEach( wf -> {
            if ( wf.getKey().trim().length() > 0 )
            {
                workflows.put( Integer.valueOf( wf.getKey() ), wf.getDisplayName() );
            }
        } );
        SelectField field = new SelectField( WorkflowStartedSeriesFactory.PROPERTY_WORKFLOW_FILTER,
                                             HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "WorkflowFilter" ), values );
        // The empty default selects the "any" entry, which WorkflowStartedSeries turns into
        // workflowId -1.
        field.setValue( "" );
        fields.add( field );
    }

    @Override
    public void validate( @Nonnull SeriesDefinition definition, GUID userGuid )
        throws ValidationException
    {
    }

    @Override
    public SummaryInfo getSummary( @Nonnull SeriesDefinition definition )
    {
        List<SummaryEntry> summary = new ArrayList<>();
        String filterValue = definition.getProperties().get( PROPERTY_WORKFLOW_FILTER );
        // A missing or blank filter means all workflows and gives the unfiltered label.
        if ( filterValue != null && !filterValue.trim().isEmpty() )
        {
            // The name is looked up in the cache that getInformation fills; the cache is refilled if it lacks the id.
            Integer workflowId = Integer.valueOf( filterValue );
            String workflowName = workflows.get( workflowId );
            // A cache miss, for example a workflow created after getInformation ran, triggers a
            // fresh database read. If the id is still unknown, workflowName stays null and is
            // passed to the message as it is.
            if ( workflowName == null )
            {
                // Only the cache refill matters here; the field list is thrown away.
                createWorkflowSelectField( new ArrayList<>(), workflows );
                workflowName = workflows.get( workflowId );
            }
            summary.add( new SummaryEntry( "",
                                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "WorkflowStartedSeriesSummaryInfoLabel.filtered",
                                                                                       workflowName ) ) );
        }
        else
        {
            summary.add( new SummaryEntry( "",
                                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "WorkflowStartedSeriesSummaryInfoLabel" ) ) );
        }
        return new SummaryInfo( summary );
    }

    @Override
    protected WorkflowStartedSeries createInstanceFrom( @Nonnull SeriesDefinition definition, GUID guid )
    {
        // The GUID becomes the series' identifier for fetching tickets from, and cleaning up in,
        // HDTaskPlannerDataListener.
        return new WorkflowStartedSeries( guid, definition );
    }

    @Nonnull
    @Override
    public Set<String> getKeys( @Nonnull SeriesDefinition definition )
    {
        // A single key: the ticket id property defined by TicketCreatedSeries.
        Set<String> result = new HashSet<>();
        result.add( TicketCreatedSeries.PROPERTY_TICKETID );
        return result;
    }

    @Override
    public boolean isAvailable()
    {
        // The series type is listed only when the check for Permission.CONFIGURATION passes.
        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    }
}
