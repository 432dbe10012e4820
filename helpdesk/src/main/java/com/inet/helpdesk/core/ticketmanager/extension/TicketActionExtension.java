package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

/**
 * Extends the execution of an action on a ticket. Created by a {@link TicketActionExtensionFactory} for each
 * action it applies to.
 */
public interface TicketActionExtension
{
    /**
     * Called while the action is applied, before the changes are written.
     * @param action the action
     * @param ticket the changed ticket
     * @param reaStep the step that the action adds
     * @param operations further operations on tickets
     */
    void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep, TicketSubOperations operations );
}
