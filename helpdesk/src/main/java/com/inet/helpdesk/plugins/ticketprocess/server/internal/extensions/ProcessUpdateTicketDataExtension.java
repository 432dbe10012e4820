/*
 * Reacts to direct edits of ticket data on tickets that run a process. When the change is not part
 * of an action, it creates reasteps for the changed fields and then checks the process conditions.
 * Tickets without a process and changes made during an action are left alone.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions;

import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ProcessOperations;

/**
 * Extension for changing the ticket data.
 */
public class ProcessUpdateTicketDataExtension implements UpdateTicketDataExtension
{

  @Override
  public void beforeWriteTicketData( OperationChangedTicket ticket,
                                     TicketSubOperations operations,
                                     MutableTicketData ticketData,
                                     boolean isPartOfAction )
  {
    TicketProcess process = ProcessOperations.getProcessOfTicket( ticket );
    if( process != null && !isPartOfAction )
    {
      // Create the reasteps for changed fields if needed:
      ticket.createFieldChangeReaStepsIfNeeded( null );
      
      // Now check for conditions:
      ProcessOperations.checkConditions( ticket );
    }
  }
}
