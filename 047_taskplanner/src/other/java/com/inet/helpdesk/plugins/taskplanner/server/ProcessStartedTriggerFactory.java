/*
 * Relays ticket action events to the active process-started triggers. The factory itself is a
 * TicketActionHandler found through the plugin manager. Each ProcessStartedTrigger registers
 * through the static addListener when activated, which looks up that registered instance and adds
 * the trigger to its listener list; deactivation removes it again. actionPerformed then forwards
 * every ticket action to each listener, and each listener decides by itself whether the action is
 * a process start it cares about. The factory also supplies the configuration field shared with
 * ProcessStartedSeriesFactory, a summary of the chosen filter, and ProcessStartedTrigger instances
 * built from the stored process name.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.model.ticket.TicketActionHandler;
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

import java.io.IOException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for {@link ProcessStartedTrigger}.
 *
 */
public class ProcessStartedTriggerFactory extends TriggerFactory<Trigger> 
	implements TicketActionHandler 
{

    /**
     * The extension name.
     */
    public static final String EXTENSION_NAME = "trigger.helpdesk.processstarted";
    

    /**
     * Kept in a field of its own so getInformation can pass the same name to TriggerInfo.
     */
    private String extensionName;
    
	/**
	 * A copy-on-write list, so triggers can be added or removed from other threads while
	 * actionPerformed is iterating, without disturbing the running loop.
	 */
	private List<TicketActionHandler> listeners = new CopyOnWriteArrayList<TicketActionHandler>();

    /**
     * Create a new {@link ProcessStartedTriggerFactory}
     *
     * @param extensionName the extensionName
     */
    public ProcessStartedTriggerFactory( String extensionName )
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
        			"/com/inet/helpdesk/plugins/taskplanner/structure/process_started_32.png" );
        
        ArrayList<Field> fields = new ArrayList<>();
        // Reuses the series factory's select field, so the trigger stores its filter under the
        // same property name.
        ProcessStartedSeriesFactory.createProcessSelectField(fields);
        
        return new TriggerInfo( extensionName, 
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.name" ),
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( 
                		"ProcessStartedTrigger.desc" ),
                iconURL, "taskplanner.trigger.process-started", fields );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nonnull TriggerDefinition triggerDefinition, GUID taskID ) throws ValidationException
    {
        // nothing to validate
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary( @Nonnull TriggerDefinition triggerDefinition )
    {
        List<SummaryEntry> summary = new ArrayList<>();

        String statusFilter = triggerDefinition.getProperties().get( ProcessStartedSeriesFactory.PROPERTY_PROCESS_FILTER );
        // A null or blank filter gives the unfiltered description. Otherwise the process name is
        // passed into the filtered message.
        if( statusFilter == null || statusFilter.trim().isEmpty() )
        {
            summary.add( new SummaryEntry(
            		HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.label" ),
            		HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.desc" )));
        }
        else
        {
            summary.add( new SummaryEntry(
            		HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.label" ),
            		HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ProcessStartedTrigger.summary.desc.filtered", statusFilter)));
        }
        return new SummaryInfo( summary );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition triggerDefinition )
    {
    	return super.getNextExecutionTimes(triggerDefinition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Trigger createInstanceFrom( @Nonnull TriggerDefinition triggerDefinition, @Nullable GUID taskID )
    {
        // A missing filter becomes the empty string, which ProcessStartedTrigger treats as
        // matching any process.
        return new ProcessStartedTrigger((String)triggerDefinition.getProperties()
        		.getOrDefault(ProcessStartedSeriesFactory.PROPERTY_PROCESS_FILTER, ""));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int actionPerformed(int ticketID, int actionId) throws IOException {
    	// An IOException from one listener is logged and the loop moves on, so the remaining
    	// listeners are still notified.
    	listeners.forEach(listener -> {
			try
			{
				listener.actionPerformed(ticketID, actionId);
			} catch (IOException e)
			{
				HDLogger.error(e);
			} // notify each listener that the action has been performed
		});
    	// The listeners' return values are ignored, and the action id is passed back unchanged.
    	return actionId;
    }
    
    /**
     * Find the registered instance of this factory
     * 
     * returns null if none is installed 
     * @return instance or null
     */
	public static ProcessStartedTriggerFactory getRegisteredInstance() {
		// Collects every TicketActionHandler known to the plugin manager and keeps only those that
		// are instances of this factory, filtering the returned list in place.
		List<TicketActionHandler> ticketDataChangeListeners = ServerPluginManager
				.getInstance().get( TicketActionHandler.class );
		// remove all listeners that are not of this type
		ticketDataChangeListeners.removeIf(f -> !(f instanceof ProcessStartedTriggerFactory));
		// If several instances match, the first one in the list is used.
		if(ticketDataChangeListeners.size() > 0)
			return (ProcessStartedTriggerFactory) ticketDataChangeListeners.get(0);
		
		return null;
	}

	/**
	 * Add a listener to the registered instance of this factory
	 * @param listener a listener
	 */
	public static void addListener(TicketActionHandler listener) {
		ProcessStartedTriggerFactory registeredInstance = getRegisteredInstance();
		// With no registered factory the listener is silently dropped, so a trigger activated then
		// never receives process start events.
		if(registeredInstance != null)
			registeredInstance.addSubListener(listener);
	}
	
	/**
	 * Remove a listener from the registered instance of this factory
	 * @param listener a listener
	 */
	public static void removeListener(TicketActionHandler listener) {
		ProcessStartedTriggerFactory registeredInstance = getRegisteredInstance();
		// Without a registered factory there is nothing to remove the listener from.
		if(registeredInstance != null)
			registeredInstance.removeSubListener(listener);
	}

	/**
	 * Add a listener to this factory
	 * @param listener a listener
	 */
	public void addSubListener(TicketActionHandler listener) {
		listeners.add(listener);
	}
	
	/**
	 * Remove a listener from this factory
	 * @param listener a listener
	 */
	public void removeSubListener(TicketActionHandler listener) {
		// Removes the first equal entry. Removing a listener that was never added has no effect.
		listeners.remove(listener);
	}

    /**
     * {@inheritDoc}
     */
    public boolean isAvailable()
    {
        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    }

}
