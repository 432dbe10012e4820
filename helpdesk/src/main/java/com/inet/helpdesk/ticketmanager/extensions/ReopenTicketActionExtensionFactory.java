/*
 * Clears the close date when a ticket moves from a closed or deleted status back to an open one.
 * The factory returns its extension for every action, so the check runs on each ticket change, and
 * the extension decides from the old and new status whether to act.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.shared.model.Status;

/**
 * Handles reopening a ticket.
 */
public class ReopenTicketActionExtensionFactory implements TicketActionExtensionFactory
{

   /*
    * (non-Javadoc)
    * @see com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory#createIfApplicable(com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket, com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO, com.inet.helpdesk.core.ticketmanager.ExtensionArguments, com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData)
    */
   @Override
   public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action, ExtensionArguments arguments, MutableReaStepData reaStepData )
   {
      // No action ID is checked here; the status test in extendTicketAction alone limits the
      // effect.
      return new ReopenTicketActionExtension();
   }

   private class ReopenTicketActionExtension implements TicketActionExtension
   {
      /*
       * (non-Javadoc)
       * @see com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension#extendTicketAction(com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO, com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket, com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep, com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations)
       */
      @Override
      public void extendTicketAction( ActionVO action, OperationChangedTicket opTicket, OperationNewReaStep reaStep, TicketSubOperations operations )
      {
         // A newly created ticket is skipped, because the status test reads the ticket's previous
         // state.
         if( !opTicket.isNew() )
         {
            //when reopening a closed or deleted ticket, the closeDate has to be deleted 
            if( Status.isClosedOrDeletedStatus( opTicket.getOldTicket().get().getStatusID() ) 
                && Status.isOpenStatus( opTicket.getAttributeValue( Tickets.ATTRIBUTE_STATUS_ID ) ) )
            {
               // Putting null into the new attributes writes an empty close date as part of this
               // change.
               opTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_CLOSE_DATE, null );
            }
         }
      }
   }

}
