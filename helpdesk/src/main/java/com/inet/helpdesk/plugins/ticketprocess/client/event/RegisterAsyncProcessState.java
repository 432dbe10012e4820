package com.inet.helpdesk.plugins.ticketprocess.client.event;

import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;

/**
 * This class is used to listen to any process changes triggered by async events and return the result to the client.
 */
public class RegisterAsyncProcessState extends WebSocketEvent<Void> {

  /**
   * {@inheritDoc}
   */
  @Override
  public void handle(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, Void payload)
      throws IOException {
    TicketProcessManager processManager =
        ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
    processManager.registerClientForAsyncUpdatesOfProcessesInTickets(websocketConnection.getPollingID());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getEventName() {
    return "ticketprocess.registerasyncstate";
  }
}
