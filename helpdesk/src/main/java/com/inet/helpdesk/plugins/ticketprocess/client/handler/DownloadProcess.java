/*
 * Sends ticket processes to the browser as a download, either a single process file or a zip of a
 * folder. The request parameters choose the case, and the folder export walks the folder tree
 * through the two callbacks at the end.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.modules.importexport.GenericExportHandler;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The {@link ServiceMethod} provide a download function for all ticket process.
 */
public class DownloadProcess extends ServiceMethod<Void, Void>
    implements GenericExportHandler<TicketProcessFolder, TicketProcess> {

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName() {
    // The client calls this handler by this name.
    return "ticketprocess.downloadprocess";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Void invoke(HttpServletRequest request, HttpServletResponse response, Void input) throws IOException {
    // All three values come from request parameters, not from the payload, which is Void.
    String id = request.getParameter("processid");
    String folder = request.getParameter("folderid");
    String subfolder = request.getParameter("includesubfolder");
    // Only a request with neither parameter is rejected here; an empty processid still passes and
    // is treated as a folder download.
    if (id == null && folder == null) {
      throw new FileNotFoundException();
    }
    TicketProcessManager ticketProcessManager =
        ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
    if (StringFunctions.isEmpty(id)) { // download folder
      // Only the exact string "true" includes subfolders; "TRUE" or "1" exports without them.
      boolean includeFolder = subfolder != null && "true".equals(subfolder);
      TicketProcessFolder processFolder;
      // An empty or missing folderid selects the root folder, so processid="" with no folderid
      // downloads the whole root.
      if (StringFunctions.isEmpty(folder)) { // root folder
        processFolder = ticketProcessManager.getRootFolder();
      } else { // get selected folder
        processFolder = ticketProcessManager.getFolder(GUID.valueOf(folder));
      }
      if (processFolder == null) {
        // For an unknown folder the message is the requested id.
        throw new FileNotFoundException(folder);
      }
      // Writes the zip of the folder, using "processes" as its name.
      writeFullZip(response, "processes", processFolder, includeFolder);
    } else { // download single process
      TicketProcess process = ticketProcessManager.getProcess(GUID.valueOf(id));
      if (process == null) {
        throw new FileNotFoundException(id);
      }
      // The process name is filtered and given the ".process" extension, so a process named
      // "Onboarding" downloads as "Onboarding.process".
      ServletUtils.setContentDisposition(response,
                                         GenericExportHandler.filterString(process.getName())
                                             + ".process", false);
      writeWidgetData(response.getOutputStream(), process);
    }
    // The content has already been written to the response, so nothing is returned.
    return null;
  }

  @Override
  public short getMethodType() {
    return 2;
  }

  /**
   * Supplies the processes of a folder to the generic export when it builds the zip.
   */
  @Override
  public List<TicketProcess> getWidgetsFromFolder(TicketProcessFolder folder) {
    return folder.getProcesses();
  }

  /**
   * Supplies the subfolders, which the export can walk when subfolders are included.
   */
  @Override
  public @Nonnull List<@Nonnull TicketProcessFolder> getSubFoldersFromFolder(TicketProcessFolder folder) {
    return folder.getSubFolders();
  }
}
