/*
 * Marks a ticket's deadline as failed when the deadline reminder action runs. The factory returns
 * an extension only for Actions.AKTION_DEADLINE_MAHNEN. That extension sets the deadline flag in
 * the database by ticket ID while the action runs. It queues the search tag update as an
 * after-write operation, so indexing runs only once the ticket itself has been written.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.shared.model.Actions;

/**
 * This extension sets the deadline to "overdue" for the action with the id -5.
 */
public class DeadlineMahnenTicketActionExtensionFactory implements TicketActionExtensionFactory
{

    @Override
    public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action, ExtensionArguments arguments,
                                                     MutableReaStepData reaStepData )
    {
        if( action.getId() == Actions.AKTION_DEADLINE_MAHNEN )
        {
            return new DeadlineMahnenTicketActionExtension();
        }
        // Null tells the caller that this factory has nothing to add for any other action.
        return null;
    }

    private static class DeadlineMahnenTicketActionExtension implements TicketActionExtension
    {

        @Override
        public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep, TicketSubOperations operations )
        {
            // not saving the whole ticket, either getValue or putValue. saving afterwards directly into db
            final int ticketID = ticket.getTicketId();
            operations.updateDeadlineExFlagInDatabase( ticketID, true );
            // The lambda holds only the captured ID, not the operation ticket, and runs only after
            // the ticket has been written.
            ticket.getAfterWriteOperations().add( () -> {
                operations.indexTicketTagDeadlineFailed( ticketID );
            } );
        }

    }

}
