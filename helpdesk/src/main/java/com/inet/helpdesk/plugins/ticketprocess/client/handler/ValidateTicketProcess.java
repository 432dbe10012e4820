/*
 * Validates a process description sent by the client without saving anything. Problems are
 * reported as in saving: a failure that names an activity or a parallel ticket becomes a clickable
 * link, and any other failure becomes a user-friendly message. Access is widened so that a user
 * who may apply a process to the given ticket, or change its active process, can validate even
 * when the base check would refuse. A normal return with a null result means the process is valid.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.ticketprocess.client.data.ProcessDetailsDescription;
import com.inet.helpdesk.plugins.ticketprocess.client.data.ValidateTicketProcessRequest;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessValidationException;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActiveProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * Service method to validate a process from the frontend.
 *
 *
 */
public class ValidateTicketProcess extends AbstractTicketProcessHandler<ValidateTicketProcessRequest, Void>
{

  @Override
  public String getMethodName()
  {
    return "ticketprocess.validateprocess";
  }

  @Override
  protected boolean hasAccess( final ValidateTicketProcessRequest payload )
  {
    // Without a ticket id, only the base access check applies.
    if( payload.getTicketId() != null )
    {
      // The ticket id is narrowed to an int for the action checker, which lists every action
      // currently allowed on that ticket.
      List<ActionVO> allPossibleActionsForTicket = TicketManager.getTicketActionChecker()
                                                                .getAllPossibleActionsForTicket( payload.getTicketId()
                                                                                                        .intValue() );
      // Either of the two process actions is enough to grant access; no further check follows.
      if( allPossibleActionsForTicket.stream().anyMatch( a -> a.getId() == TicketProcessManager.ACTION_APPLY_PROCESS ||
                                                              a.getId() == TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS ) )
      {
        return true;
      }
    }
    return super.hasAccess( payload );
  }

  @Override
  public Void handle( HttpServletRequest req, HttpServletResponse resp,
                      ValidateTicketProcessRequest payload ) throws IOException
  {
    try
    {
      // Validation runs on the converted ActiveProcess itself, unlike saving, which validates the
      // process definition taken from it.
      ActiveProcess t = ProcessDetailsDescription.to( payload.getProcess() );
      t.validate();
    }
    catch( Throwable e )
    {
      // The activity is checked before the parallel ticket, so an exception that names both links
      // to the activity.
      if( e instanceof final ProcessValidationException processException )
      {
        Activity activity = processException.getActivity();
        if( activity != null )
        {
          throw new ClientMessageException( "<a ng-click=\"scrollToActivity('" + activity.getId() +
                                            "');\" activityid=\"" + activity.getId() + "\">" + e.getMessage() +
                                            "</a>", true );
        }

        ParallelTicket parallelTicket = processException.getParallelTicket();
        if( parallelTicket != null )
        {
          throw new ClientMessageException( "<a ng-click=\"scrollToTicket('" + parallelTicket.getId() +
                                            "');\" parallelticketid=\"" + parallelTicket.getId() +
                                            "\" highlightsource=\"true\">" + e.getMessage() + "</a>",
                                            true );
        }
      }
      if( e instanceof ClientMessageException )
      {
        // Exceptions that are already meant for the client pass through without being wrapped
        // again.
        throw e;
      }
      // Only the friendly message is passed on; unlike saving, the original exception is not
      // attached as the cause.
      throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
    }

    // Reaching this line means validation passed; the client receives no content.
    return null;
  }

}
