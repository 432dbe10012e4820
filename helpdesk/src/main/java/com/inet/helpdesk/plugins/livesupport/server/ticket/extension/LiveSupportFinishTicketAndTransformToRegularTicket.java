package com.inet.helpdesk.plugins.livesupport.server.ticket.extension;

import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

/**
 * Finishes a LiveSupport ticket and turns it into a regular ticket
 */
public class LiveSupportFinishTicketAndTransformToRegularTicket implements TicketActionExtension
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void extendTicketAction( ActionVO actionVO, OperationChangedTicket ticketToChange,
                                  OperationNewReaStep newStep, TicketSubOperations subOperations )
  {
    // Reset email entrance, do not create notification
    ticketToChange.getNewTicketAttributes().put( Tickets.ATTRIBUTE_EMAIL_EINGANG, null );
  }

}
