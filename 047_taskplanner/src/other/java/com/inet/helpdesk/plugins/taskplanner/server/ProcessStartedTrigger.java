package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.TicketActionHandler;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.trigger.Trigger;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A trigger that runs when a process is started in a ticket
 *
 */
public class ProcessStartedTrigger implements Trigger, TicketActionHandler {
	
	/**
	 * Milliseconds between the process-start action and running the trigger action. It is not
	 * final, so code in this package can reassign it at runtime.
	 */
	static int ACTION_EXECUTION_DELAY = 3000; // delay in ms after starting a process to run the trigger

	/**
	 * Name of the process to listen to; empty for any
	 */
    private String processName;
    
    /**
     * The action to run when the trigger fires
     */
    private TriggerAction triggerAction;

    /**
     * Create a new trigger
     * 
     * Called from {@link ProcessStartedTriggerFactory#createInstanceFrom(TriggerDefinition, GUID)}
     * @param processName name of the process to listen to; empty for any
     */
    public ProcessStartedTrigger(String processName) {
        this.processName = processName;
    }
    /**
     * Get the process name
     * @return the process name
     */
    public String getProcessName() {
        return processName;
    }
    /**
     * {@inheritDoc}
     */
    public void activate(GUID taskID, TriggerAction triggerAction) {
    	this.triggerAction = triggerAction;

        // Registration goes through the factory instance found by the plugin manager; if none is
        // registered, this trigger never receives actions.
        ProcessStartedTriggerFactory.addListener(this);
    }
    /**
     * {@inheritDoc}
     */
    public void deactivate() {
        this.triggerAction = null;
        ProcessStartedTriggerFactory.removeListener(this);
    }
    
    /**
     * Fetch the ticket history and look for the last Process start entry
     * @param ticketId id of the ticket to check
     * @return name of the process or null if there is none
     */
    static String findProcessStartedFor(Integer ticketId) {
    	TicketDataConnector tdc = (TicketDataConnector)ServerPluginManager.getInstance()
    			.getSingleInstance( TicketDataConnector.class );
    	try {
			List<ReaStep> reaSteps = tdc.getReaSteps(ContextType.supporter, ticketId);
			if(reaSteps.size() <= 0)
				return null;
	    	ReaStep latest = reaSteps.get(reaSteps.size() - 1);
	    	if(latest.getAction().getId() == -19 && latest.getDescription() != null && !latest.getDescription().trim().endsWith("->")) {
	    		return latest.getDescription().substring(latest.getDescription().lastIndexOf("->") + 2).trim();
	    	}
	    	return null;
		} catch (ServerDataException e) {
			HDLogger.error(e);
		}
    	return null;
    }
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int actionPerformed(int ticketID, int actionId) throws IOException {
		if(actionId != -19) // this is not a process start event
			return actionId;
		
		String processName = findProcessStartedFor(ticketID);
		// Captured locally so the check and the delayed task use the action present now, even if
		// deactivate() later clears the field.
		final TriggerAction action = this.triggerAction;
		if(
				processName != null &&
				( // either no process is defined, or it is this one
				 this.processName == null ||
				 this.processName.trim().isEmpty() ||
				 processName.equals(this.processName) ) &&
				action != null) {
			
			// run the trigger after a small delay on another thread
			Timer timer = new Timer("runTrigger");
			// Each match gets its own timer thread. The task cancels that timer after running the
			// action, so the thread ends.
			timer.schedule( new TimerTask()
			{
				@Override
				public void run()
				{
					action.run();
					timer.cancel();
				}
			}, ProcessStartedTrigger.ACTION_EXECUTION_DELAY);
		}
		
		// The action id is returned unchanged whether or not the trigger fired.
		return actionId;
	}

}
