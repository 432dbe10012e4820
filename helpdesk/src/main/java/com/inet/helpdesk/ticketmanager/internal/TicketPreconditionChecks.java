/*
 * Static guards run before a ticket is modified, each returning normally when its check passes and
 * throwing otherwise: a null ticket or reasoning step gives IllegalArgumentException, while an
 * inquiry, closed or deleted status, or a forbidden close of a bundle slave gives the
 * illegal-ticket-state exception from HDErrors. They keep no state, so callers may chain them in
 * any order.
 */
package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.error.HDErrors;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.shared.model.Status;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TicketPreconditionChecks
{

  /**
   * The ID is passed separately because the ticket is null whenever this throws; it fills the
   * localized message.
   */
  public static void throwIfTicketDoesNotExists(@Nullable TicketVO ticket, int ticketID)
  {
    if( ticket == null )
    {
      throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.ticketDoesNotExist", new Object[] { ticketID } ) );
    }
  }

  public static void throwIfReaStepDoesNotExists(@Nullable ReaStepVO reaStep, int reaStepID )
  {
    if( reaStep == null )
    {
      throw new IllegalArgumentException( String.format( "ReaStep with ID \"%d\" does not exist.", reaStepID ) );
    }
  }

  public static void throwIfTicketIsInquiry(@Nonnull TicketVOSingle ticket)
  {
    if( ticket.isInquiry() )
    {
      throw HDErrors.createIllegalTicketStateException(
          "Cannot modify ticket in status " + ticket.getStatusID() );
    }
  }

  public static void throwIfTicketIsClosedOrDeleted( @Nonnull TicketVO ticket )
  {
    if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
    {
      throw HDErrors.createIllegalTicketStateException(
          "Cannot modify ticket in status " + ticket.getStatusID() );
    }
  }

  /**
   * Looser than the closed-or-deleted check above, so a closed ticket passes here.
   */
  public static void throwIfTicketIsDeleted( @Nonnull TicketVO ticket )
  {
    if( Status.isDeletedStatus( ticket.getStatusID() ) )
    {
      throw HDErrors.createIllegalTicketStateException(
          "Cannot modify ticket in status " + ticket.getStatusID() );
    }
  }

  /**
   * Throws only when all three hold: the context has resource access to the ticket, the action's
   * target status is closed or deleted, and the ticket is a bundle slave.
   */
  public static void throwIfSupporterTriesToCloseOrDeleteSlaveTicket( TicketPermissionContext context, TicketVO ticket, ActionVO action )
  {
    if( context.hasResourceAccessToTicket() && Status.isClosedOrDeletedStatus( action.getStatusID() ) && ticket.isSlaveInBundle() )
    {
      String msg = String.format(
          "sub-ticket can be closed only by enduser or by closing its master-ticket (ticketID=%d, actionID=%d)",
          ticket.getID(), action.getId() );
      throw HDErrors.createIllegalTicketStateException( msg );
    }
  }

}
