/*
 * Stops progress updates for background processes that were registered through
 * RegisterOverviewProgress. The event payload removes a single registration, identified by the
 * polling ID, the process key and the ticket id. A connection listener added in the constructor
 * removes every registration of a connection once it closes.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.event;

import com.inet.helpdesk.plugins.ticketprocess.client.data.OverviewProgressRequest;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;

/**
 * This class is used to stop receiving any updates of any running background processes.
 */
public class UnregisterOverviewProgress extends WebSocketEvent<OverviewProgressRequest> {

  /**
   * Create the class
   */
  public UnregisterOverviewProgress() {
    // The listener is needed because a closing connection never sends the unregister event, and
    // its registrations would otherwise stay in the manager.
    WebSocketEventHandler.getInstance().addConnectionListener(new WebSocketConnectionListener() {
      @Override
      public void connectionOpened(String key) {
        // not used
      }

      @Override
      public void connectionClosed(String key) {
        TicketProcessManager processManager = ServerPluginManager.getInstance()
                                                                                       .getSingleInstance(
                                                                                           TicketProcessManager.class);
        // Removes all registrations for this key at once, not one process, because the connection
        // can no longer receive any update.
        processManager.unregisterClientForAllChanges(key);
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handle(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection,
                     OverviewProgressRequest processData) throws IOException {
    TicketProcessManager processManager =
        ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
    // Only the pair of process key and ticket id from the payload is removed; other processes this
    // connection registered for keep sending progress.
    processManager.unregisterClientForChangesInProcess(websocketConnection.getPollingID(), processData.getKey(),
                                                       processData.getTicketId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getEventName() {
    // The counterpart of "ticketprocess.overview.register"; the two names must stay paired on the
    // client.
    return "ticketprocess.overview.unregister";
  }
}
