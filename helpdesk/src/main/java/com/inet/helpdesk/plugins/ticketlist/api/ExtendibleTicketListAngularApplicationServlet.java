package com.inet.helpdesk.plugins.ticketlist.api;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.ticketlist.TicketListAngularApplicationServlet;
import com.inet.remote.gui.angular.ServiceMethod;

/**
 * A basic ticket list servlet extension to allow external services to register as {@link ServiceMethod}
 */
@InternalApi
public class ExtendibleTicketListAngularApplicationServlet extends TicketListAngularApplicationServlet
{
  /**
   * Method to add service method for the ticket list servlet
   * @param service the service to register
   */
  public final void registerServiceMethod( ServiceMethod<?, ?> service )
  {
    addServiceMethod( service );
  }
}
