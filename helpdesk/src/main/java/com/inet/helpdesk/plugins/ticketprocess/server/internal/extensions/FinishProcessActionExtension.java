/*
 * Ends the process running on a ticket when the finish-process action is applied. The factory
 * returns an Extension only for that action id. The Extension closes all parallel child tickets,
 * clears every process-related attribute and records the process name and reference on the
 * reastep. Logging and timer cancellation are deferred until after the ticket is written. A ticket
 * without a process only produces a warning and is left unchanged.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessRef;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ParallelTicketTimer;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ProcessOperations;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ProcessTicketEventLog;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;

/**
 * Extension for finishing the process of a ticket
 */
public class FinishProcessActionExtension implements TicketActionExtensionFactory
{

  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket ticket,
                                                   ActionVO action,
                                                   ExtensionArguments arguments,
                                                   MutableReaStepData reaStepFields )
  {
    // Other actions return null, so this factory does not take part.
    if( action.getId() == TicketProcessManager.ACTION_FINISH_PROCESS )
    {
      return new Extension();
    }
    return null;
  }

  private class Extension implements TicketActionExtension
  {
    @Override
    public void extendTicketAction( ActionVO action,
                                    OperationChangedTicket ticket,
                                    OperationNewReaStep reaStep,
                                    TicketSubOperations operations )

    {
      TicketProcess process = ProcessOperations.getProcessOfTicket( ticket );
      // No exception is thrown here: the action itself still goes through and only the process
      // cleanup is skipped.
      if( process == null )
      {
        TicketProcessPlugin.LOGGER.warn( "Tried to finish process in a ticket without process: " + ticket.getTicketId() );
        return;
      }
      // Parallel child tickets are closed first, while the ticket still carries its process
      // attributes.
      ProcessOperations.closeAllParallelTickets( ticket, true );
      // Null values remove the ticket's process state: process, activity, child tickets, visited
      // path, original flag and start date.
      ticket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_PROCESS, null );
      ticket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_ACTIVITY, null );
      ticket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_CHILD_TICKETS, null );
      ticket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES, null );
      ticket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_ORIGINAL_PROCESS, null );
      ticket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_PROCESS_START_DATE, null );

      // The description is the process name cut to at most 255 characters.
      reaStep.getFields().put( ReaStepVO.FIELD_DESC, StartProcessActionExtension.maxlen( process.getName(), 255 ));
      // Id and name are kept in a ProcessRef so the reastep still names the process after the
      // ticket attribute has been cleared.
      reaStep.getFields().put( TicketProcessManager.REASTEP_FIELD_PROCESS,
                               new ProcessRef(process.getId(), process.getName()) );
      // Runs after the write; the process was captured before its attribute was nulled, so the log
      // entry still knows which process was left.
      ticket.getAfterWriteOperations().add( () -> {
        ProcessTicketEventLog.ProcessLeft.log( process, ticket.getTicketId() );
        ParallelTicketTimer.getInstance().cancelTimersFor( ticket.getTicketId() );
      } );

    }
  }
}
