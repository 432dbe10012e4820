/*
 * Handles "ticketpage.tryticketlock", sent when a ticket page loads, by registering the client's
 * access to a ticket with the TicketAccessInformationsProvider. A write request that is refused
 * fails with a localized ClientMessageException naming the ticket id. A read request is registered
 * and no outcome of it is checked.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.TryTicketLockData;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler to try on ticket page load time to lock the ticket
 */
public class TryTicketLock extends AbstractTicketListHandler<TryTicketLockData, Void>
{

  @Override
  public String getMethodName()
  {
    return "ticketpage.tryticketlock";
  }

  @Override
  protected Void handleRequest( HttpServletRequest request,
                                HttpServletResponse response,
                                TryTicketLockData input,
                                UserAccount currentUser )
      throws ClientMessageException, ServerDataException
  {
    TicketAccessInformationsProvider ticketAccessInformationsProvider = ServerPluginManager.getInstance().getSingleInstance( TicketAccessInformationsProvider.class );
    // input is dereferenced directly, so the call must carry a body with client id, ticket id and
    // lock kind.
    if( input.isWriteLock() )
    {
      boolean accessTicketWrite = ticketAccessInformationsProvider.accessTicketWrite( input.getClientID(), input.getTicketId() );
      if( !accessTicketWrite )
      {
        // The message key "ticketlist.lock.failed" receives the ticket id as its only argument.
        throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.lock.failed", String.valueOf( input.getTicketId() ) ) );
      }
    }
    else
    {
      // No result of the read registration is examined, so this branch reports no failure of its
      // own.
      ticketAccessInformationsProvider.accessTicketRead( input.getClientID(), input.getTicketId() );
    }

    return null;
  }
}
