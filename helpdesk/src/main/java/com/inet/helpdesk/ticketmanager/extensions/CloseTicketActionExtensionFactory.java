/*
 * Records when a ticket is closed. For an action whose target status is closed or deleted, the
 * factory supplies an extension that writes the current time into the ticket's close-date
 * attribute when the action runs. For any other action it returns null, so no extension is
 * applied.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.shared.model.Status;

/**
 * Sets the close date
 */
public class CloseTicketActionExtensionFactory implements TicketActionExtensionFactory
{

  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action,
                                                   ExtensionArguments arguments, MutableReaStepData reaStepData )
  {
    // The decision rests only on the status the action sets, not on the ticket's current status.
    if( Status.isClosedOrDeletedStatus( action.getStatusID() ) )
    {
      return new CloseTicketActionExtension();
    }
    return null;
  }

  private class CloseTicketActionExtension implements TicketActionExtension
  {
    public CloseTicketActionExtension()
    {
    }

    @Override
    public void extendTicketAction( ActionVO action, OperationChangedTicket opTicket, OperationNewReaStep reaStep,
                                    TicketSubOperations operations )
    {
      // The time is taken when the action executes, in milliseconds since the epoch, and replaces
      // any close date already put into the new attributes.
      opTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_CLOSE_DATE, System.currentTimeMillis() );
    }
  }
}
