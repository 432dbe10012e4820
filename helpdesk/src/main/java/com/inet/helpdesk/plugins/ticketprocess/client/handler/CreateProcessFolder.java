/*
 * Creates a process folder under a parent folder given by the request, or under the root folder
 * when no parent is given. Access is checked first by the inherited invoke, which requires the
 * configuration and template definition permissions. The response describes the new folder with
 * the GUID returned by the manager and the requested name.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.helpdesk.plugins.ticketprocess.client.data.CreateFolderRequest;
import com.inet.helpdesk.plugins.ticketprocess.client.data.CreateFolderResponse;
import com.inet.helpdesk.plugins.ticketprocess.client.data.ProcessFolderDescription;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handler for creating a folder with processes
 */
public class CreateProcessFolder extends AbstractTicketProcessHandler<CreateFolderRequest, CreateFolderResponse> {

  @Override
  public CreateFolderResponse handle(HttpServletRequest req, HttpServletResponse resp, CreateFolderRequest payload)
      throws IOException {
    TicketProcessManager ticketProcessManager =
        ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);

    // An empty or missing parent id means the root folder, for example a request with parent ""
    // and name "Sales" creates "Sales" directly below the root.
    if (StringFunctions.isEmpty(payload.getParentFolderId())) {
      GUID createFolderGuid = ticketProcessManager.createFolder(ticketProcessManager.getRootFolder().getId(),
                                                               payload.getFolderName());
      // The name in the response is copied from the request, not read back from the manager.
      ProcessFolderDescription folder = new ProcessFolderDescription(createFolderGuid.toString(), //
                                                                     payload.getFolderName(), //
                                                                     true, //
                                                                     false);
      return new CreateFolderResponse(folder);
    }

    // A non-empty parent id is parsed as a GUID and passed on unchecked; whether the parent exists
    // is left to createFolder.
    GUID parentFolder = GUID.valueOf(payload.getParentFolderId());
    GUID createFolderGuid = ticketProcessManager.createFolder(parentFolder, payload.getFolderName());
    ProcessFolderDescription folder = new ProcessFolderDescription(createFolderGuid.toString(), //
                                                                   payload.getFolderName(), //
                                                                   true, //
                                                                   false);
    // Built the same way as the root case, only the parent differs.
    return new CreateFolderResponse(folder);
  }

  @Override
  public String getMethodName() {
    // The client calls this handler by this name.
    return "ticketprocess.createfolder";
  }
}
