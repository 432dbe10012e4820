/*
 * Forwards a client's report that a step is visible to the TicketAccessInformationsProvider, which
 * marks it as read with a delay; no reply is sent.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketStepVisibleData;
import com.inet.plugin.ServerPluginManager;

/**
 * Mark a rea step as visible for a client.
 */
public class TicketStepVisible extends TicketListWebSocketEvent<TicketStepVisibleData>
{
  @Override
  public String getEventName()
  {
    return "ticketlist.ticketstepvisible";
  }

  @Override
  protected void handleEvent(String clientID, TicketStepVisibleData payload)
  {
    TicketAccessInformationsProvider provider = ServerPluginManager.getInstance().getSingleInstance(TicketAccessInformationsProvider.class);
    // The client ID is passed with the ticket and step IDs, so the delayed marking is tied to this
    // client.
    provider.markReaStepAsReadDelayed(clientID, payload.getTicketId(), payload.getStepId());
  }
}
