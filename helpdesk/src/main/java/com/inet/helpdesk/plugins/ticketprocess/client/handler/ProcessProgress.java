/*
 * Returns the progress of the process attached to a ticket. It asks the process manager for that
 * progress by ticket id and wraps the result in the response without inspecting it. It extends the
 * service method type directly, rather than the ticket process handler base that the other
 * handlers here use.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.helpdesk.plugins.ticketprocess.client.data.ProcessProgressRequest;
import com.inet.helpdesk.plugins.ticketprocess.client.data.ProcessProgressResponse;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessProgress;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Service method to request the progress of a process.
 *
 *
 */
public class ProcessProgress extends ServiceMethod<ProcessProgressRequest, ProcessProgressResponse>
{
  @Override
  public ProcessProgressResponse invoke( HttpServletRequest req, HttpServletResponse resp,
                                         ProcessProgressRequest payload ) throws IOException
  {
    final TicketProcessManager ticketProcessManager =
        ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
    // The whole progress object for the ticket is handed over in one call; this handler does not
    // filter or transform it.
    TicketProcessProgress progress = ticketProcessManager.getProgressFor( payload.getTicketId() );
    return new ProcessProgressResponse( progress );
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public String getMethodName()
  {
    return "ticketlist.processprogress";
  }
}
