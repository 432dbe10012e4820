/*
 * Applies a chosen process link to an existing ticket. It stores the link's target task as the
 * ticket's process task, then finds that task's resource. If the resource resolves to a user
 * group, it hands the resource change to
 * ProcessUpdateTicketDataExtension.changeResourceIfRequired. The link and process data are fixed
 * at construction; ProcessTicketActionExtensionFactory builds this extension from the extension
 * arguments its transformActionRequest filled.
 */
package com.inet.helpdesk.plugins.process.server.extensions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.process.model.LinkVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.ResourceVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.plugins.process.server.ProcessServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Optional;

/**
 * Makes sure the stored process-task is updated.
 *
 */
public class ProcessTicketActionExtension implements TicketActionExtension
{

  /**
   * Link whose target task name becomes the ticket's new process task.
   */
  private final LinkVO link;

  /**
   * Process definition that is searched for the task named by the link's target.
   */
  private final ProcessDataVO processDataVO;

  /**
   * Creates a new instance.
   *
   * @param link          the link not <code>null</code>
   * @param processDataVO the process data vo not <code>null</code>
   */
  public ProcessTicketActionExtension( LinkVO link, ProcessDataVO processDataVO )
  {
    this.link = link;
    this.processDataVO = processDataVO;
  }

  @Override
  public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep,
                                  TicketSubOperations operations )
  {
    // New tickets are only logged and left unchanged; the steps below need the old ticket's
    // resource.
    if( ticket.isNew() )
    {
      HDLogger.warn( "Process action does not supporte new tickets yet!" );
      return;
    }

    // The task is written before the resource checks, so it is stored even when a later step
    // returns early.
    ticket.getNewTicketData().put( ProcessServerPlugin.FIELD_PROCESS_TASK, link.getToTask() );

    GUID oldResourceID = ((TicketVO)ticket.getOldTicket().get()).getResourceID();
    UserGroupInfo oldResource = UserGroupManager.getInstance().getGroup( oldResourceID );
    // A missing current resource group is only logged; the method goes on.
    if( oldResource == null )
    {
      HDLogger.error(
                      new Throwable( "User Group representing resource with ID =\"" + oldResourceID + "\" could not be found." ) );
    }
    // Tasks are matched by name, and the first match wins.
    Optional<TaskVO> targetTask = processDataVO.getTasks()
                                               .stream()
                                               .filter( task -> task.getName().equals( link.getToTask() ) )
                                               .findFirst();
    ResourceVO resource = targetTask.get().getResource();
    // A target task without a resource leaves the ticket's resource as it is.
    if( resource == null )
    {
      return;
    }
    int targetResID = resource.getId();
    // If the resource ID resolves to no group, the error is logged and no resource change is made.
    UserGroupInfo targetResource = HDUsersAndGroups.getResource( targetResID );
    if( targetResource == null )
    {
      HDLogger.error( new Throwable( "User Group representing resource with ID =\"" + targetResID + "\" could not be found." ) );
      return;
    }

    ProcessUpdateTicketDataExtension.changeResourceIfRequired( ticket, resource, operations );
  }

}
