/*
 * Decides whether a ticket may be reactivated and, when it may, adjusts the change that
 * reactivates it. checkActionPreconditions returns null when reactivation is allowed and a
 * localized error message when it is not. It rejects statuses below the reactivation range or
 * inside the forbidden band, and it rejects private statuses unless the user is a dispatcher. For
 * the reactivate action, createIfApplicable returns an inner extension. When server option 128 is
 * set, that extension recomputes the deadline from the resource timeline, on the bundle master if
 * the ticket is a bundled slave. The extension also supplies a default step description naming the
 * former status.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Date;

import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 * Implements post precondition checks for ticket action with ID {@code -2} (reactivate)
 * and implements any further changes upon ticket change for this action.
 */
public class ReactivateTicketActionExtensionFactory implements TicketActionExtensionFactory
{

   /*
    * (non-Javadoc)
    * @see com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory#createIfApplicable(com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket, com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO, com.inet.helpdesk.core.ticketmanager.ExtensionArguments, com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData)
    */
   @Override
   public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action, ExtensionArguments arguments, MutableReaStepData reaStepData )
   {
      // Only the reactivate action gets an extension; for any other action null is returned and
      // nothing from this factory applies.
      if( action.getId() == Actions.AKTION_REAKTIVIEREN )
      {
         return new ReactivateTicketActionExtension();
      }
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory#checkActionPreconditions(com.inet.helpdesk.core.ticketmanager.model.TicketVO,
    * com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO,
    * com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext)
    */
   @Override
   public String checkActionPreconditions( TicketVO ticket, ActionVO action, TicketPermissionContext ticketPermissionInfo )
   {
      // The checks apply only to the reactivate action; every other action falls through to the
      // null result below.
      if( action.getId() == Actions.AKTION_REAKTIVIEREN )
      {
         int ticketStatus = ticket.getStatusID();

         // Status must be at least 300 and not within 360 to 364.
         // Check for private states (365 to 369) is executed later
         // because it delivers a different error message.
         if( ticketStatus < Status.BEENDEN || (ticketStatus >= Status.REAKTIVIEREN_NICHT_ERLAUBT_START && ticketStatus <= Status.REAKTIVIEREN_NICHT_ERLAUBT_ENDE) )
         {
            // "?" stays as the shown name when the StatusManager does not know the status or has
            // it marked deleted, so the message still has both of its arguments.
            String statusName = "?";
            StatusVO statusVO = StatusManager.getInstance().get( ticketStatus );
            if( statusVO != null && !statusVO.isDeleted() )
            {
               statusName = statusVO.getDisplayValue();
            }
            // The raw numeric ID is passed as a string in the second message argument, next to the
            // display name.
            String statusID = "" + ticket.getStatusID();
            return Tickets.MSG.getMsg( Tickets.serverLocale(), "action.reactivate.wrongstatus",
                                       new Object[]{statusName, statusID} );
         }

         // This point is reached only when the status passed the range check above, so the private
         // band is handled here with its own message.
         boolean isDispatcher = ticketPermissionInfo.isDispatcher();

         // Only dispatchers may reactivate tickets with a private status
         if( ticketStatus >= Status.REAKTIVIEREN_NUR_ALS_DISPATCHER_START && ticketStatus <= Status.REAKTIVIEREN_NUR_ALS_DISPATCHER_ENDE && !isDispatcher )
         {
            return Tickets.MSG.getMsg( Tickets.serverLocale(), "action.reactivate.onlydispatcher", new Object[0] );
         }

      }

      // Null signals no objection, both for other actions and for reactivations that pass both
      // checks.
      return null;
   }

   private class ReactivateTicketActionExtension implements TicketActionExtension
   {

      /**
       * Constructor
       */
      public ReactivateTicketActionExtension()
      {
         super();
      }

      /*
       * (non-Javadoc)
       * @see com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension#extendTicketAction(com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO,
       * com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket, com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep,
       * com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations)
       */
      @Override
      public void extendTicketAction( ActionVO action, OperationChangedTicket opTicket, OperationNewReaStep reaStep, TicketSubOperations operations )
      {
         // The old ticket holds the stored state before this change, so its status is the one
         // being reactivated from, and its bundle and deadline values are the stored ones.
         TicketVO ticket = opTicket.getOldTicket().get();

         new ServerOptions();
         // option 128: resource timeline
         if( ServerOptions.isOptionSet( 128 ) )
         {
            OperationChangedTicket ticketToUpdateDeadline = opTicket;
            TicketVO ticketWithDeadline = ticket;

            // For a slave in a bundle, the deadline is read from and written to the ticket named
            // by the bundle ID, which is opened as a change in the same parent model.
            if( ticket.isSlaveInBundle() )
            {
               ticketToUpdateDeadline = opTicket.getParentModel().changeExistingTicket( ticket.getBundleID() );
               ticketWithDeadline = ticketToUpdateDeadline.getOldTicket().get();
            }

            // Tickets without a deadline keep having none; recalculation only replaces an existing
            // deadline.
            if( ticketWithDeadline.getDeadline() != null )
            {
               GUID resUUID = ticketWithDeadline.getResourceID();
               if( resUUID != null )
               {
                  UserGroupInfo res = UserGroupManager.getInstance().getGroup( resUUID );
                  if( res == null )
                  {
                     // A missing group is logged with a throwable so a stack trace is recorded,
                     // and the deadline is left as it was; the rest of the action still runs.
                     HDLogger.error(new Throwable( "User Group representing resource with ID =\"" + resUUID + "\" could not be found."));
                  }
                  else
                  {
                     // The timeline works with the resource's integer ID, which is read from the
                     // group's field value and cast to int.
                     int resIntID = (int)res.getValue( HDUsersAndGroups.RES_FIELD_ID );

                     // recalculate the deadline from the resource timeline
                     ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();
                     Date deadlineTime = rtm.calcDeadline(resIntID, ticketWithDeadline.getPriorityID());
                     // When the timeline yields no date, null is stored and the deadline is
                     // cleared; otherwise the date's epoch milliseconds are stored.
                     Long newDeadline = deadlineTime != null ? deadlineTime.getTime() : null;
                     ticketToUpdateDeadline.getNewTicketData().put( Tickets.FIELD_DEADLINE, newDeadline );
                  }

               }
            }
         }

         // A description the user entered is kept; only an empty one is replaced with a text
         // naming the old status.
         if( StringFunctions.isEmpty( reaStep.getFields().get( ReaStepVO.FIELD_DESC ) ) )
         {
            StatusVO oldStatus = StatusManager.getInstance().get( ticket.getStatusID() );
            // Unlike the precondition check, a deleted status still supplies its display name
            // here; only an unknown ID falls back to "?".
            String oldStatusName = oldStatus != null ? oldStatus.getDisplayValue() : "?";
            reaStep.getFields().put( ReaStepVO.FIELD_DESC,
                                     Tickets.MSG.getMsg( Tickets.serverLocale(), "action.reactivate", new Object[]{ oldStatusName } ) );
         }
      }

   }
}
