/*
 * Handles closing a ticket that belongs to a process. Process conditions are checked first in both
 * branches. Only a ticket without a main-ticket attribute also closes all parallel tickets of its
 * process afterwards.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions;

import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ProcessOperations;

/**
 * {@link TicketActionExtension} to close all parallel tickets if the main ticket of a process was closed.
 *
 */
public class ActionBeendenOnProcessExtension implements TicketActionExtension
{
  @Override
  public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep, TicketSubOperations operations )
  {
    // A null main-ticket attribute marks a ticket that is not itself a parallel ticket, because
    // parallel tickets carry the id of their main ticket in this attribute.
    if( ticket.getAttributeValue( TicketProcessManager.ATTRIBUTE_MAIN_TICKET ) == null )
    {
      ProcessOperations.checkConditionsAfterClosingTicket( ticket, action );                        // check other conditions
      ProcessOperations.closeAllParallelTickets( ticket, false );
    }
    else
    {
      ProcessOperations.checkConditionsAfterClosingTicket( ticket, action );                        // check other conditions
    }
  }
}
