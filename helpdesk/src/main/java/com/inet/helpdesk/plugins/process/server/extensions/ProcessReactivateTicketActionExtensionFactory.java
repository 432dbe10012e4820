/*
 * Clears a ticket's process state on action ID -2. The factory returns an extension only for that
 * ID. The extension resets the process ID and process task fields to their registered defaults and
 * puts a null process start date attribute.
 */
package com.inet.helpdesk.plugins.process.server.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.process.server.ProcessServerPlugin;

public class ProcessReactivateTicketActionExtensionFactory implements TicketActionExtensionFactory
{

  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, final ActionVO action,
                                                   ExtensionArguments arguments, MutableReaStepData reaStepData )
  {
    if( action.getId() == -2 )
    {
      return new ProcessReactivateTicketActionExtension();
    }
    return null;
  }

  /**
   * Resets the process fields and the process start date of the ticket.
   */
  private class ProcessReactivateTicketActionExtension implements TicketActionExtension
  {

    public ProcessReactivateTicketActionExtension()
    {
    }

    /**
     * The action ID is not checked here, so the reset relies on createIfApplicable having filtered
     * for ID -2.
     */
    @Override
    public void extendTicketAction( ActionVO action, final OperationChangedTicket opTicket, OperationNewReaStep reaStep,
                                    TicketSubOperations operations )
    {
      // Both fields are looked up by key through TicketManager.extending() and set to the field's
      // own default value rather than a literal null, so the ticket receives whatever default each
      // field defines.
      TicketField<Object> processid = TicketManager.extending().<Object>getField( "processid" );
      opTicket.getNewTicketData().put( processid, processid.getDefaultValue() );
      TicketField<Object> processtask = TicketManager.extending().<Object>getField( "processtask" );
      opTicket.getNewTicketData().put( processtask, processtask.getDefaultValue() );
      opTicket.getNewTicketAttributes().put( ProcessServerPlugin.ATTRIBUTE_PROCESS_START_DATE, null );
    }
  }
}
