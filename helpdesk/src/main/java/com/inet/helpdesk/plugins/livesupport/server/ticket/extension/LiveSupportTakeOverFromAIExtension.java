/*
 * Runs when a ticket is taken over from the AI end user. It sets the ticket's email-entrance
 * attribute to "LiveSupport" and creates a notification when the request arrives through the
 * LiveSupport REST API. If that request also names a dispatch-to resource, the method applies
 * action 5 to the same ticket as a sub-operation, carrying escalation data aimed at that resource.
 * The group is looked up inside a privileged user account scope that try-with-resources closes
 * again.
 */
package com.inet.helpdesk.plugins.livesupport.server.ticket.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.livesupport.server.notifications.LiveSupportNotificationGenerator;
import com.inet.helpdesk.plugins.livesupport.server.webapi.LiveSupportWebAPIAccessProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Take over ticket from AI enduser
 */
public class LiveSupportTakeOverFromAIExtension implements TicketActionExtension
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void extendTicketAction( ActionVO actionVO, OperationChangedTicket ticketToChange, OperationNewReaStep newStep,
                                  TicketSubOperations subOperations )
  {
    // Set email entrance to LiveSupport
    ticketToChange.getNewTicketAttributes().put( Tickets.ATTRIBUTE_EMAIL_EINGANG, "LiveSupport" );
    // The attribute above is written in every case, but a notification is created only for
    // LiveSupport API requests; the ticket id is boxed to match the generator's parameter.
    if( LiveSupportWebAPIAccessProvider.isLiveSupportAPIAccess() )
    {
      // Request from LiveSupport REST API, create notification
      LiveSupportNotificationGenerator.createNotification( Integer.valueOf( ticketToChange.getTicketId() ) );
    }

    // A null GUID means the request named no dispatch target, so the whole dispatch block is
    // skipped.
    GUID dispatchToId = LiveSupportWebAPIAccessProvider.getDispatchToRessource();
    if( dispatchToId != null )
    {
      // Set defined dispatch to
      try (UserAccountScope scope = UserAccountScope.createPrivileged())
      {
        // A group that is missing, not of the RESOURCE type or inactive leaves the ticket without
        // dispatch and raises no error.
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( dispatchToId );
        // Only RESOURCE and Active
        if( group != null && group.getType().equals( HDUsersAndGroups.RESOURCE ) && group.isActive() )
        {
          ExtensionArguments args = ExtensionArguments.create();
          // The escalation data carries the checked group id, so the action can only target a
          // resource that passed the test above.
          ExtensionArguments.ResourceActionExtensionData data = ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket( dispatchToId,
                                                                                                     true );
          // The data reaches the action only through this argument key, so the action must read it
          // under the same key.
          args.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, data );
          // Applies the action to the ticket being changed, with fresh step data and empty step
          // text.
          subOperations.applyAction( ticketToChange, new MutableReaStepData(), ReaStepTextVO.empty(),
                                     ActionManager.getInstance().get( 5 ), args );
        }
      }
    }
  }

}
