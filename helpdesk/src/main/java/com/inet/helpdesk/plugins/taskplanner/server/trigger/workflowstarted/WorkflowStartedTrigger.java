/*
 * Trigger that fires a task action when a workflow starts on a ticket, either for any workflow or
 * for one chosen workflow. activate() stores the task owner and the action, then registers the
 * trigger with the factory's dispatcher. deactivate() clears the action and unregisters. Each
 * matching event schedules a one-shot Timer that waits ACTION_EXECUTION_DELAY ms. It then loads
 * the ticket as the task owner and runs the action with the ticket's placeholder values.
 */
package com.inet.helpdesk.plugins.taskplanner.server.trigger.workflowstarted;

import com.inet.helpdesk.core.data.WorkflowListener;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.Timer;
import java.util.TimerTask;

public class WorkflowStartedTrigger implements Trigger, WorkflowListener {

	/**
	 * Same -1 convention that WorkflowStartedSeries uses for an empty filter.
	 */
	public static int FILTER_ANY_WORKFLOW = -1;

	/**
	 * Milliseconds, as taken by Timer.schedule.
	 */
	public static int ACTION_EXECUTION_DELAY = 3000;

	private Trigger.TriggerAction triggerAction;

	private int workflowId;

	private GUID taskOwnerId;

	public WorkflowStartedTrigger(int workflowFilter) {
		workflowId = workflowFilter;
	}

	/**
	 * 
	 * @return -1(which is FILTER_ANY_WORKFLOW) or the specific id of the workflow to filter 
	 */
	public int getWorkflowId() {
		return workflowId;
	}

	@Override
	public void activate(GUID taskID, TriggerAction action) {
		// If no execution is found, taskOwnerId stays null and workflowStarted never schedules
		// anything.
		TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution(taskID);
        if (taskExecution != null) {
            taskOwnerId = taskExecution.getOwnerId();
        }
		triggerAction = action;
		WorkflowStartedTriggerFactory.addListener(this);
	}

	@Override
	public void deactivate() {
		triggerAction = null;
		WorkflowStartedTriggerFactory.removeListener(this);
	}

	@Override
	public void workflowStarted(final int ticketId, final int workflowId) {
		if(this.workflowId == FILTER_ANY_WORKFLOW || workflowId == this.workflowId) { 
			// Read once into a local, so the scheduled task keeps this action even if deactivate
			// later nulls the field.
			Trigger.TriggerAction action = triggerAction;
			if(action != null && taskOwnerId != null) {
				// Each matching event gets its own Timer and therefore its own background thread.
				Timer timer = new Timer("runTrigger");
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						// The owner's scope closes through try-with-resources after the lookup and
						// action, while the ticket itself is read with the system reader.
						try( UserAccountScope scope = UserAccountScope.create(taskOwnerId) ){
							TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
							if(ticket != null) {
								action.execute(HDPlaceholderUtils.fillPlaceholderValuesFor(ticket));
							}
							// Cancelling ends the Timer's thread once its single task has run.
							timer.cancel();
						}
					}
				}, ACTION_EXECUTION_DELAY);
				
				
			}
		}
	}

}
