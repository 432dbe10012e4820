/*
 * Lets a supporter overwrite the processing time recorded on one step of a ticket. The request
 * passes four checks in order, each failing with a client message: supporter role, the
 * effort-change setting, write permission on the ticket, and that the step belongs to that ticket.
 * The duration and end date strings are then parsed and stored together as the step's new
 * processing time.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.data.EditDuration;
import com.inet.helpdesk.plugins.ticketlist.server.data.ChangeEffortRequest;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketPageUpdateStart;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

/**
 * Changes the processing time effort of a step.
 */
public class ChangeEffort extends AbstractTicketListHandler<ChangeEffortRequest, Void> {

  @Override
  public String getMethodName()
  {
    return "ticketlist.changeeffort";
  }

  @Override
  protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, ChangeEffortRequest input,
                                UserAccount currentUser ) throws ClientMessageException, ServerDataException
  {
    UserManager userManager = UserManager.getInstance();
    UserAccount currentUserAccount = userManager.getCurrentUserAccount();
    // A missing current account is treated the same as an account without the supporter role.
    boolean isSupporter = currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount );
    int ticketId = input.getTicketId();
    int stepId = input.getStepId();
    EditDuration duration = input.getDuration();

    if( !isSupporter )
    {
      throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.permissionrequired.supporter" ) );
    }

    if( !TicketPageUpdateStart.EFFORT_CHANGEABLE.get() )
    {
      throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.changeeffort.disabled" ) );
    }

    if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket( ticketId ) )
    {
      throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.writepermission.failed",
                                                                                  ticketId ) );
    }

    List<ReaStepVO> reaStepVOs = TicketManager.getReader().getReaStepsForTicket( ticketId, BundleStepsFilter.WITH_BUNDLE_STEPS );
    // The step must be among this ticket's own steps, bundle steps included, so a step ID from
    // another ticket is refused even when the ticket itself is writable.
    if( !reaStepVOs.stream().anyMatch( s -> s.getID() == stepId ) )
    {
      throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.noaccess.tostep" ) );
    }

    // An empty duration keeps 0; otherwise it must parse as a non-negative integer, so "45" gives
    // 45 while "-5" or "1.5" raises the invalid-duration message.
    Integer durationValue = 0;
    Long endDateTimestamp = null;
    String value = duration.getValue();
    if( !StringFunctions.isEmpty( value ) )
    {
      try
      {
        durationValue = Integer.valueOf( value );
      }
      catch( NumberFormatException nfe )
      {
        throw new ClientMessageException( Tickets.MSG.getMsg( "error.invalidDuration" ) );
      }

      if( durationValue < 0 )
      {
        throw new ClientMessageException( Tickets.MSG.getMsg( "error.invalidDuration" ) );
      }
    }
    // An empty end date leaves the timestamp null; any other text must parse as a long.
    String endDate = duration.getEndDate();
    if( !StringFunctions.isEmpty( endDate ) )
    {
      try
      {
        endDateTimestamp = Long.valueOf( endDate );
      }
      catch( NumberFormatException nfe )
      {
        throw new ClientMessageException( Tickets.MSG.getMsg( "error.invalidEndDate" ) );
      }
    }

    MutableReaStepData mutableReaStepData = new MutableReaStepData();
    // Without an end date the current time becomes the end of the effort.
    long end = endDateTimestamp == null ? System.currentTimeMillis() : endDateTimestamp.longValue();
    ProcessingTime processingTime = ProcessingTime.ofEffortWithEndTime( durationValue, end );
    mutableReaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
    // Only the processing time is put into the change set, so no other field of the step is part
    // of this update.
    TicketManager.getManipulator().updateReaStepData( stepId, mutableReaStepData );

    return null;
  }
}
