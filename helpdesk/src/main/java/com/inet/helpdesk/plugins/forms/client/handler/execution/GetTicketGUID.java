/*
 * Looks up a ticket by its numeric ID and returns its GUID attribute as a string wrapped in
 * GetTicketGUIDResponse. A null ID, a missing ticket or a ticket without a GUID each fail with an
 * IOException.
 */
package com.inet.helpdesk.plugins.forms.client.handler.execution;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.id.GUID;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class GetTicketGUID extends AbstractTicketFormsHandler<GetTicketGUIDRequest, GetTicketGUIDResponse>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public GetTicketGUIDResponse handle( HttpServletRequest req, HttpServletResponse resp, GetTicketGUIDRequest payload )
    throws IOException
  {
    Integer ticketId = payload.getTicketId();
    if( ticketId == null )
    {
      throw new IOException( "Ticket ID null!" );
    }
    // Reads through TicketManager.getReader(), the same reader that hasAccess uses.
    TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
    if( ticket == null )
    {
      throw new IOException( "Ticket null!" );
    }
    GUID guid = ticket.getAttribute( Tickets.ATTRIBUTE_TICKET_GUID );
    if( guid == null )
    {
      throw new IOException( "Ticket GUID null!" );
    }
    return new GetTicketGUIDResponse( guid.toString() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "ticketforms.getticketguid";
  }

  @Override
  protected boolean hasAccess(GetTicketGUIDRequest payload) {
    Integer ticketId = payload.getTicketId();
    // A null ID is let through here so that handle reports it with its own IOException.
    if (ticketId == null) {
      return true;
    }
    TicketManager.getReader().getTicket(ticketId); // reading the ticket serves as the access check
    return true;
  }
}
