package com.inet.helpdesk.plugins.ticketprocess.client.event;

import com.inet.helpdesk.plugins.ticketprocess.client.data.OverviewProgressRequest;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;

/**
 * This class is used to receive updates of running background processes. It registers the connection for changes of
 * the process with the given key in the given ticket.
 */
public class RegisterOverviewProgress extends WebSocketEvent<OverviewProgressRequest> {

  /**
   * {@inheritDoc}
   */
  @Override
  public void handle(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection,
                     OverviewProgressRequest processData) throws IOException {

    TicketProcessManager processManager =
        ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
    processManager.registerClientForChangesInProcess(websocketConnection.getPollingID(), processData.getKey(),
                                                     processData.getTicketId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getEventName() {
    return "ticketprocess.overview.register";
  }
}
