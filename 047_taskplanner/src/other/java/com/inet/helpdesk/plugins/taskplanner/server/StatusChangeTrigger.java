/*
 * Runs a task planner action when changed tickets have a given status, or any status if the filter
 * is null. Activation registers the trigger with HDTaskPlannerDataListener, and deactivation
 * removes it. ticketsChanged then checks each changed ticket on a timer thread three seconds
 * later.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.trigger.Trigger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StatusChangeTrigger implements Trigger, TicketDataChangeListener {

	private final Integer statusFilter;
	private TriggerAction triggerAction;

	public StatusChangeTrigger(Integer statusFilter) {
		this.statusFilter = statusFilter;
	}
	public void activate(TriggerAction triggerAction) {
		this.triggerAction = triggerAction;
		HDTaskPlannerDataListener.addListener(this);
	}
	public void deactivate() {
		this.triggerAction = null;
		HDTaskPlannerDataListener.removeListener(this);
		
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void ticketsChanged(List<Integer> list) 
    {
        // Captured locally so that a deactivate between this check and the delayed run still
        // leaves the timer task a non-null action.
        final TriggerAction action = this.triggerAction;
		if( action != null )
        {
            // Changes made while TicketsWithStatusSeries is changing a ticket are ignored.
            if (TicketsWithStatusSeries.isCurrentlyChangingTicket()) {
            	return;
            }
            final TicketDataConnector tdc = (TicketDataConnector)ServerPluginManager.getInstance()
            			.getSingleInstance( TicketDataConnector.class );
            
            // run the trigger after a small delay on another thread
			Timer timer = new Timer("runTrigger");
			timer.schedule( new TimerTask()
			{
				@Override
				public void run()
				{
					for (Integer ticketId : list)
					{
						try
						{
							Ticket ticket = tdc.getTicket(ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE);
							Integer status = (Integer)ticket.getValue
									(Field.TICKETDATA_STATUSID, Integer.class);
							if(statusFilter == null || statusFilter.intValue() == status.intValue()) {
								action.run();
								// The action runs at most once per batch, for the first ticket
								// that matches.
								break;
							}
							
						} catch (ServerDataException e)
						{
							HDLogger.error(e);
						}
					}
					// Cancelling the timer ends its thread, since each event creates a new one.
					timer.cancel();
				}
			}, 3000); // run after three seconds
        }
	}

	@Override
	public void ticketsAdded(List<Integer> list)
    {
	}

	@Override
	public void ticketsWillChange(List<Integer> list)
    {
    }
}
