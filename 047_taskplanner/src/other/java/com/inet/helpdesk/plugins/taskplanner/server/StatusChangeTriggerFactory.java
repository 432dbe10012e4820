/*
 * Provides the configuration, validation, summary and instances for a trigger that fires when
 * tickets change to a chosen status. The status select field comes from
 * TicketsWithStatusSeriesFactory, and its value is stored under the key "statusFilter", which
 * validate, getSummary and createInstanceFrom all read. validate accepts only a non-empty value
 * that parses as an integer. getSummary turns that id into the status display name, and
 * createInstanceFrom passes the parsed id to StatusChangeTrigger. The factory is offered only to
 * users holding the configuration permission.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.shared.model.general.ContextType;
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
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for {@link StatusChangeTrigger}.
 *
 */
public class StatusChangeTriggerFactory extends TriggerFactory<Trigger> {
    /**
     * The extension name.
     */
    public static final String EXTENSION_NAME = "trigger.helpdesk.statuschange";

    /**
     * Kept in a field so getInformation can hand the same name to TriggerInfo.
     */
    private String extensionName;

    /**
     * Create a new {@link StatusChangeTriggerFactory}
     *
     * @param extensionName the extensionName
     */
    public StatusChangeTriggerFactory( String extensionName )
    {
        super( extensionName );
    	this.extensionName = extensionName;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public TriggerInfo getInformation( @Nullable GUID taskID )
    {
        URL iconURL = getClass().getResource( 
        		"/com/inet/helpdesk/plugins/taskplanner/structure/status_change_32.png" );
        
        ArrayList<Field> fields = new ArrayList<>();
        // The shared helper fills the list in place with the status choices.
        TicketsWithStatusSeriesFactory.createStatusSelectField(fields);
        
        return new TriggerInfo( extensionName, 
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StatusChangeTrigger.name" ), 
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( 
                		"StatusChangeTrigger.desc" ),
                iconURL, "taskplanner.trigger.status-change", fields );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nonnull TriggerDefinition triggerDefinition, GUID taskID ) throws ValidationException
    {
        Map<String, String> props = triggerDefinition.getProperties();
        String statusFilter = props.get( "statusFilter" );
        // An empty or missing filter is rejected with ErrorNoTicketEmpty, and a value such as
        // "abc" with NotNumber, while "3" passes.
        if (statusFilter != null && !statusFilter.isEmpty () )
        {
            try
            {
                // Parsed only to test the format, and the result is discarded.
                Integer.valueOf( statusFilter );
            }
            catch( NumberFormatException exc )
            {
                throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "NotNumber", statusFilter ) );
            }
        }
        else
        {
            throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicketEmpty" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary( @Nonnull TriggerDefinition triggerDefinition )
    {
        List<SummaryEntry> summary = new ArrayList<>();

        String s = triggerDefinition.getProperties().get( "statusFilter" );
        
        // Relies on validate having accepted the value as an integer.
        int status = Integer.valueOf(s);
        
        ServerValuesConnector svc = (ServerValuesConnector)ServerPluginManager.getInstance()
        		.getSingleInstance( ServerValuesConnector.class );
        String statusString = null;
        try {
			// The display name of the first entry whose id equals the filter is used. A failed
			// lookup is logged and leaves the name null.
			ArrayList<Entry> statuses = svc.getData(ContextType.supporter, 0, false);
			statusString = statuses.stream().filter(e -> e.getId() == status).
					map(e -> e.getDisplayName()).findFirst().orElse(null);
		} catch (ServerDataException e) {
			HDLogger.error(e);
		}
        
        // A null name, from a failed lookup or an id no longer present in the list, falls back to
        // the CategoryNoLonger message.
        if(statusString == null)
        	statusString = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "CategoryNoLonger" );
        
            summary.add( new SummaryEntry(
            		HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StatusChangeTrigger.summary.label" ),
            		HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StatusChangeTrigger.summary.desc.filtered", statusString)));
      
        return new SummaryInfo( summary );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition triggerDefinition )
    {
    	// Delegates unchanged to the base trigger factory.
    	return super.getNextExecutionTimes(triggerDefinition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Trigger createInstanceFrom( @Nonnull TriggerDefinition triggerDefinition, @Nullable GUID taskID )
    {
        // A missing filter becomes "", which Integer.valueOf rejects.
        String statusFilterString = (String)triggerDefinition.getProperties()
        		.getOrDefault( "statusFilter", "" );
        Integer statusFilter = null;
        try
        {
            statusFilter = Integer.valueOf( statusFilterString );
        }
        catch( NumberFormatException exc )
        {
        	// On a parse failure the exception is logged and the filter stays null, which
        	// StatusChangeTrigger treats as matching every status.
        	HDLogger.error(exc);
        }
        
		return new StatusChangeTrigger( statusFilter );
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAvailable()
    {
        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    }

}
