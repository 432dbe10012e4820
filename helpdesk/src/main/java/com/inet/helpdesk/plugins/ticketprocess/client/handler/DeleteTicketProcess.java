/*
 * Deletes a ticket process by its id and tells the client whether the deletion finishes later. The
 * manager's result reports whether the change was synchronous and how many tickets it touches, and
 * only an asynchronous result produces a localized hint.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.helpdesk.plugins.ticketprocess.client.data.DeleteTicketProcessRequest;
import com.inet.helpdesk.plugins.ticketprocess.client.data.DeleteTicketProcessResponse;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * An handler to delete a ticket process. The client will detect if the delete is asynchronous and can inform the user
 * about the current process.
 */
public class DeleteTicketProcess
    extends AbstractTicketProcessHandler<DeleteTicketProcessRequest, DeleteTicketProcessResponse> {

  @Override
  public DeleteTicketProcessResponse handle(HttpServletRequest req, HttpServletResponse resp,
                                            DeleteTicketProcessRequest payload) throws IOException {
    TicketProcessManager ticketProcessManager =
        ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
    // The result is needed even for a delete, because it reports whether tickets are still being
    // updated.
    TicketProcessManager.UpdateProcessResult updateResult = ticketProcessManager.deleteProcess(payload.getProcessId());

    // Stays null for a synchronous delete, so the client gets a response without a hint.
    String hint = null;
    if (!updateResult.isSynchronous()) {
      // The number of affected tickets is inserted into the message, for example 12 tickets gives
      // a hint that names 12.
      hint = TicketProcessPlugin.MSG_CLIENT.getMsg("ticketprocess.configuration.delete.hint.asynchronous",
                                                   updateResult.getNumOfTickets());
    }
    return new DeleteTicketProcessResponse(hint);
  }

  @Override
  public String getMethodName() {
    // The client calls this handler by this name.
    return "ticketprocess.deleteprocess";
  }
}
