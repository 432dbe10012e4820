/*
 * Moves a process definition into a folder, and into the root folder when no folder id is given. A
 * request without a process id is rejected with a client message before anything is changed.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.helpdesk.plugins.ticketprocess.client.data.MoveProcessRequest;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class MoveProcess extends AbstractTicketProcessHandler<MoveProcessRequest, Void> {
   @Override
   public String getMethodName() {
      return "ticketprocess.moveprocess";
   }

   @Override
   public Void handle(HttpServletRequest req, HttpServletResponse resp, MoveProcessRequest payload) throws IOException {
      TicketProcessManager ticketProcessManager = ServerPluginManager.getInstance()
                                                                     .getSingleInstance(TicketProcessManager.class);
      // An empty process id is reported to the client instead of failing later when the GUID is
      // built.
      if (StringFunctions.isEmpty(payload.getProcessId())) {
         throw new ClientMessageException(TicketProcessPlugin.MSG_CLIENT.getMsg("ticketprocess.process.move.error.noprocess"));
      }
      GUID processId = new GUID(payload.getProcessId());
      GUID folder;
      // An empty folder id means the root, whose id is looked up from the manager.
      if (StringFunctions.isEmpty(payload.getFolderId())) {
         folder = ticketProcessManager.getRootFolder().getId();
      } else {
         folder = new GUID(payload.getFolderId());
      }
      // The manager performs the move; the handler returns nothing to the client.
      ticketProcessManager.moveProcess(processId, folder);
      return null;
   }
}
