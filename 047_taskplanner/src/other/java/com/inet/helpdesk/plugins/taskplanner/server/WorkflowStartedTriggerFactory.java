/*
 * Defines the trigger type for workflow starts and also acts as a WorkflowListener.
 * getRegisteredInstance finds this listener among the server plugin manager's WorkflowListener
 * entries. workflowStarted passes each event on to its sub-listeners. Active
 * WorkflowStartedTrigger instances join and leave that list through the static addListener and
 * removeListener. getInformation and getSummary reuse WorkflowStartedSeriesFactory's select field
 * and name cache helpers, and createInstanceFrom converts the filter property into the workflow id
 * that the trigger compares against.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.data.WorkflowListener;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for {@link WorkflowStartedTrigger}
 */
public class WorkflowStartedTriggerFactory extends TriggerFactory<Trigger> implements WorkflowListener
{

    /**
     * The name of the extension.
     */
    public static final String EXTENSION_NAME = "trigger.helpdesk.workflowstarted";

    private String extensionName;

    /**
     * A copy-on-write list lets triggers register or unregister while workflowStarted is
     * iterating; each iteration works on a snapshot, so no ConcurrentModificationException arises.
     */
    private List<WorkflowListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Id-to-name cache, filled by getInformation and refilled by getSummary on a miss.
     */
    private Map<Integer, String> workflows = new HashMap<>();

    /**
     * Create a instance of a {@link WorkflowStartedTriggerFactory} with the extension name that identifies this factory.
     */
    public WorkflowStartedTriggerFactory( String extensionName )
    {
        super( extensionName );
        this.extensionName = extensionName;
    }

    @Override
    public TriggerInfo getInformation( @Nullable GUID current )
    {
        URL icon = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/startworkflow_32.png" );

        ArrayList<Field> fields = new ArrayList<>();
        // Builds the same filter field as the series factory, under the same property name, and
        // fills this factory's own cache.
        WorkflowStartedSeriesFactory.createWorkflowSelectField( fields, workflows );
        return new TriggerInfo( extensionName,
                                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "WorkflowStartedTrigger.name" ),
                                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "WorkflowStartedTrigger.desc" ), icon,
                                "taskplanner.trigger.workflow-started", fields );
    }


    @Override
    public void validate( @Nonnull TriggerDefinition item, GUID defaultValue )
        throws ValidationException
    {

    }

    @Override
    public SummaryInfo getSummary( @Nonnull TriggerDefinition triggerDefinition )
    {
        List<SummaryEntry> summary = new ArrayList<>();
        String filterValue = triggerDefinition.getProperties()
                                              .get( WorkflowStartedSeriesFactory.PROPERTY_WORKFLOW_FILTER );
        if ( filterValue != null && !filterValue.trim().isEmpty() )
        {
            // The name is looked up in the cache that getInformation fills. A missing name fills it here.
            String workflowName = workflows.get( Integer.valueOf( filterValue ) );
            // If the id is still unknown after the refill, a null name is passed to the message.
            if ( workflowName == null )
            {
                WorkflowStartedSeriesFactory.createWorkflowSelectField( new ArrayList<Field>(), workflows );
                workflowName = workflows.get( Integer.valueOf( filterValue ) );
            }
            summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "WorkflowStartedTrigger.summary.label" ),
                                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "WorkflowStartedTrigger.summary.desc.filtered",
                                                                                       workflowName ) ) );
        }
        else
        {
            summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "WorkflowStartedTrigger.summary.label" ),
                                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "WorkflowStartedTrigger.summary.desc" ) ) );
        }
        return new SummaryInfo( summary );
    }

    @Override
    public List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition triggerDefinition )
    {
        return super.getNextExecutionTimes( triggerDefinition );
    }

    @Override
    protected Trigger createInstanceFrom( @Nonnull TriggerDefinition item, @Nullable GUID defaultValue )
    {
        // Example: "" or "  " gives FILTER_ANY_WORKFLOW (-1), and "7" gives 7. A non-numeric value
        // makes Integer.valueOf throw NumberFormatException.
        String filter = item.getProperties()
                          .getOrDefault( WorkflowStartedSeriesFactory.PROPERTY_WORKFLOW_FILTER, "" );

        int filterWorkflowId;
        if ( filter != null && !filter.trim().isEmpty() )
        {
            filterWorkflowId = Integer.valueOf( filter );
        }
        else
        {
            filterWorkflowId = WorkflowStartedTrigger.FILTER_ANY_WORKFLOW;
        }
        return new WorkflowStartedTrigger( filterWorkflowId );
    }

    /**
     * Gets the listener that registers to workflow changes.
     *
     * @return the registered instance
     */
    public static WorkflowStartedTriggerFactory getRegisteredInstance()
    {
        // Keeps only entries of this class and returns the first one, or null when none is
        // registered.
        List<WorkflowListener> listener = ServerPluginManager.getInstance().get( WorkflowListener.class );
        listener.removeIf( f -> !( f instanceof WorkflowStartedTriggerFactory ) );
        if ( listener.size() > 0 )
        {
            return (WorkflowStartedTriggerFactory)listener.get( 0 );
        }
        return null;
    }

    /**
     * Adds the given listener to the {@link WorkflowStartedTriggerFactory} single instance.
     *
     * @param listener the listener that should listen to workflow changes.
     */
    public static void addListener( WorkflowListener listener )
    {
        // When no factory is registered, the listener is not added, so a trigger activated then
        // never receives events.
        WorkflowStartedTriggerFactory l = getRegisteredInstance();
        if ( l != null )
        {
            l.addSubListener( listener );
        }
    }

    /**
     * Removes the given listener from the {@link WorkflowStartedTriggerFactory} single instance.
     *
     * @param listener the listener to remove
     */
    public static void removeListener( WorkflowListener listener )
    {
        WorkflowStartedTriggerFactory l = getRegisteredInstance();
        if ( l != null )
        {
            l.removeSubListener( listener );
        }
    }


    /**
     * Adds the given listener to this factories listener, that should be keep informed.
     *
     * @param t the listener to be informed
     */
    public void addSubListener( WorkflowListener t )
    {
        // Duplicates are not rejected, and a listener added twice is notified twice per event.
        listeners.add( t );
    }

    /**
     * Removes the given listener from this factories listener.
     *
     * @param t the listener to be remove
     */
    public void removeSubListener( WorkflowListener t )
    {
        // List.remove drops only the first matching occurrence.
        listeners.remove( t );
    }

    @Override
    public void workflowStarted( int ticketId, int workflowModel )
    {
        // Sub-listeners run synchronously on the caller's thread, in registration order, and an
        // exception from one stops the rest from being called.
        listeners.forEach( l -> l.workflowStarted( ticketId, workflowModel ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        // The trigger type is listed only when the check for Permission.CONFIGURATION passes.
        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    }

}
