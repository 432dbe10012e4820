/*
 * Saves a process edited in the client. It converts the client's description into a process
 * definition and validates it, then either creates the process or updates it through the process
 * manager. A validation failure that names an activity or a parallel ticket is sent back as an
 * HTML link the client can click to scroll to that element; any other failure becomes a
 * user-friendly message. A description without an id creates a new process, placed in the given
 * folder when a folder id is sent. A description with an id updates the existing process and may
 * return a hint about how existing tickets were handled.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.helpdesk.plugins.ticketprocess.client.data.ProcessDetailsDescription;
import com.inet.helpdesk.plugins.ticketprocess.client.data.SaveTicketProcessRequest;
import com.inet.helpdesk.plugins.ticketprocess.client.data.SaveTicketProcessResponse;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessValidationException;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Service method to save process changes from the frontend.
 *
 *
 */
public class SaveTicketProcess
    extends AbstractTicketProcessHandler<SaveTicketProcessRequest, SaveTicketProcessResponse>
{

  @Override
  public String getMethodName()
  {
    return "ticketprocess.saveprocess";
  }

  @Override
  public SaveTicketProcessResponse handle( HttpServletRequest req, HttpServletResponse resp,
                                           SaveTicketProcessRequest payload ) throws IOException
  {
    TicketProcessManager ticketProcessManager =
        ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );

    ProcessDetailsDescription processDescription = payload.getProcess();

    TicketProcess t;
    try
    {
      // Conversion and validation share one try block, so a failure while converting is reported
      // the same way as a failed validation.
      t = ProcessDetailsDescription.to( processDescription ).getProcessDefinition();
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
          // The activity id appears twice: once in the click handler that scrolls to it and once
          // as an attribute the client can match on.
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
      // Exceptions that are already meant for the client are rethrown unchanged instead of being
      // wrapped a second time.
      if( e instanceof ClientMessageException )
      {
        throw e;
      }
      // Any other error is turned into a friendly message, and the original exception is kept as
      // the cause.
      throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ), e );
    }

    String hint = null;
    // A missing id marks a new process; otherwise the description refers to an existing one.
    if( processDescription.getId() == null )
    {
      if( StringFunctions.isEmpty( payload.getProcessFolderId() ) )
      {
        ticketProcessManager.createProcess( t );
      }
      else
      {
        // The folder id arrives as a string and is parsed into a GUID before the process is
        // created inside that folder.
        GUID processFolderGuid = GUID.valueOf( payload.getProcessFolderId() );
        ticketProcessManager.createProcess( t, processFolderGuid );
      }
    }
    else
    {
      TicketProcessManager.UpdateProcessResult updateResult = ticketProcessManager.updateProcess( t );
      // A synchronous update whose result reports incompatible processes gets the
      // tickets-not-updated hint. An asynchronous update gets a hint that includes the number of
      // tickets. A synchronous update with no incompatible processes returns no hint.
      if( updateResult.isSynchronous() && !updateResult.isNoIncompatibleProcessesFound() )
      {
        hint = TicketProcessPlugin.MSG_CLIENT.getMsg( "ticketprocess.save.hint.ticketsnotupdated" );
      }
      else if( !updateResult.isSynchronous() )
      {
        hint = TicketProcessPlugin.MSG_CLIENT.getMsg( "ticketprocess.save.hint.asynchronous",
                                                      updateResult.getNumOfTickets() );
      }
    }
    // The id is taken from the converted definition, so the client learns the id of the process it
    // saved, whether it was newly created or updated.
    return new SaveTicketProcessResponse( t.getId(), hint );
  }
}
