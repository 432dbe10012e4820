package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

/**
 * Listen for TicketAction operations that are related to TaskPlanner.
 * 
 */
public interface TaskPlannerTicketActionListener
{

    /**
     * Called whenever a TicketChangeAction operation is performed that is related to a task planner action
     * 
     * @param operation The operation that is about to be executed
     * @param action The action that is performed
     * @param stepData The data that is used for the Rea Step. Each field provided by an extension can be changed
     */
    public void handleTicketAction( OperationChangedTicket operation, ActionVO action, MutableReaStepData stepData );

}
