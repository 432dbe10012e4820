/*
 * Runs on ticket action ID 5 for tickets that carry a process ID. It stamps the process start date
 * attribute with the current time and, when the process definition has a start task, moves the
 * ticket to that task's resource group. The factory returns an extension only for ID 5 and null
 * otherwise. The extension checks the ID again, so it does nothing if it is invoked for another
 * action.
 */
package com.inet.helpdesk.plugins.process.server.extensions;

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
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.plugins.process.server.ProcessServerPlugin;
import com.inet.helpdesk.plugins.process.server.manager.ProcessManager;
import com.inet.helpdesk.plugins.process.server.model.ProcessVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;

import java.util.Optional;

/**
 * changes start date of process to now
 *
 */
public class ProcessAuthorizeExtensionFactory implements TicketActionExtensionFactory
{

  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, final ActionVO action,
                                                   ExtensionArguments arguments, MutableReaStepData reaStepData )
  {
    // A null result means no extension for this action; only ID 5 gets one.
    if( action.getId() == 5 )
    {
      return new ProcessAuthorizeTicketActionExtension();
    }
    return null;
  }

  /**
   * Sets the process start date and moves the ticket to the resource of the start task.
   */
  public static class ProcessAuthorizeTicketActionExtension implements TicketActionExtension
  {

    @Override
    public void extendTicketAction( ActionVO action, final OperationChangedTicket ticket, OperationNewReaStep reaStep,
                                    TicketSubOperations operations )
    {
      if( action.getId() != 5 )
      {
        return;
      }

      Optional<TicketVO> oldTicket = ticket.getOldTicket();
      // An existing ticket counts when its stored state has a process ID; a new ticket, which has
      // no old ticket, counts when the submitted data sets one.
      boolean existingTicketWithProcess = oldTicket.isPresent()
          && oldTicket.get().getValue( ProcessServerPlugin.FIELD_PROCESS_ID ) != null;
      boolean newTicketWithProcess = !oldTicket.isPresent()
          && ticket.getNewTicketData().get( ProcessServerPlugin.FIELD_PROCESS_ID ) != null;

      if( !existingTicketWithProcess && !newTicketWithProcess )
      {
        return;
      }

      // The start date is set before the process lookup, so it stays set even when the process
      // definition below is missing or has no start task.
      ticket.getNewTicketAttributes().put( ProcessServerPlugin.ATTRIBUTE_PROCESS_START_DATE,
                                           System.currentTimeMillis() );

      // The process ID and current resource come from the operation's intermediate ticket, because
      // a new ticket has no old ticket to read them from.
      TicketVO ticketSnapshot = ticket.createIntermediateTicketVO();
      ProcessVO processVO = ProcessManager.getInstance()
                                          .get( (Integer)ticketSnapshot.getValue(
                                                                                  ProcessServerPlugin.FIELD_PROCESS_ID ) );
      if( processVO == null )
      {
        return;
      }
      // The process definition is stored as JSON text and parsed on each call.
      ProcessDataVO processDataVO = new Json().fromJson( processVO.getData(),
                                                         ProcessDataVO.class );
      // findAny picks one task marked as start; if the definition marks several, which one is used
      // is not fixed.
      Optional<TaskVO> startTask = processDataVO.getTasks().stream().filter( TaskVO::isStart ).findAny();
      if( startTask.isPresent() )
      {
        GUID resGUID = HDUsersAndGroups.getResourceGroupUUID( startTask.get().getResource().getId() );
        // The resource field is only written when the start task's group differs from the ticket's
        // current resource, so an unchanged resource adds no data change.
        if( !resGUID.equals( ticketSnapshot.getResourceID() ) )
        {
          ticket.getNewTicketData().put( Tickets.FIELD_RESOURCE_GUID, resGUID );
        }
      }
    }
  }
}
