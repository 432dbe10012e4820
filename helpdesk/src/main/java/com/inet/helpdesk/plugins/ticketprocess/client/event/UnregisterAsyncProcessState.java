/*
 * Stops sending process changes from asynchronous events to a websocket client, either when the
 * client sends this event or when its connection closes. Both paths call the same unregister
 * method on the TicketProcessManager instance from the plugin manager, so a client that never
 * sends this event is still removed.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.event;

import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;

/**
 * This class is used to unregister a client from receiving any process changes triggered by async events.
 */
public class UnregisterAsyncProcessState extends WebSocketEvent<Void> {

  /**
   * Create the class
   */
  public UnregisterAsyncProcessState() {
    // Each constructed instance adds its own connection listener, so cleanup on close runs once
    // per instance.
    WebSocketEventHandler.getInstance().addConnectionListener(new WebSocketConnectionListener() {
      @Override
      public void connectionOpened(String key) {
        // not used
      }

      @Override
      public void connectionClosed(final String key) {
        TicketProcessManager processManager =
            ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
        // Uses the closed connection's key, where handle below uses the open connection's polling
        // ID.
        processManager.unregisterClientForAsyncUpdatesOfProcessesInTickets(key);
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handle(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, Void payload)
      throws IOException {
    TicketProcessManager processManager =
        ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
    // Removes the client by polling ID, the same ID RegisterAsyncProcessState uses to add it.
    processManager.unregisterClientForAsyncUpdatesOfProcessesInTickets(websocketConnection.getPollingID());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getEventName() {
    // Must match the event name the client sends to stop the asynchronous state updates.
    return "ticketprocess.unregisterasyncstate";
  }
}
