/*
 * Turns the tree of process folders into a flat, depth-first list of select options, for example
 * for choosing a target folder. The root comes first with a null value, its localized name and
 * level 0. browseFolder then adds each subfolder with its level, followed directly by all of its
 * descendants. Each entry is marked "emptyFolder" or "folder" depending on whether the folder is
 * empty.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.field.SelectOption;
import com.inet.helpdesk.plugins.ticketprocess.client.data.GetTicketProcessFolderListResponse;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Returns the tree of process folders as a flat list of select options with their nesting level.
 */
public class GetTicketProcessFolderList extends AbstractTicketProcessHandler<Void, GetTicketProcessFolderListResponse> {

   @Override
   public String getMethodName() {
      return "ticketprocess.getprocessfolderlist";
   }

   @Override
   public GetTicketProcessFolderListResponse handle(HttpServletRequest req,
                                                    HttpServletResponse resp,
                                                    Void payload) throws IOException {

      TicketProcessManager ticketProcessManager = ServerPluginManager.getInstance()
                                                                     .getSingleInstance(TicketProcessManager.class);
      ArrayList<SelectOption> subOptions = new ArrayList<>();
      TicketProcessFolder rootFolder = ticketProcessManager.getRootFolder();
      subOptions.add(new SelectOption(null,
                                      TicketProcessPlugin.MSG_CLIENT.getMsg("ticketprocess.folder.root"),
                                      rootFolder.isEmpty() ? "emptyFolder" : "folder",
                                      0));
      // Direct children of the root start at level 1.
      browseFolder(rootFolder, subOptions, 1);
      return new GetTicketProcessFolderListResponse(subOptions);
   }

   /**
    * Siblings are added in case-insensitive name order, and each one is followed by its own
    * subtree before the next sibling. For a root with children "b" and "A", where "A" contains
    * "c", the order is root (0), A (1), c (2), b (1). The children are copied before sorting, so
    * the folder's own list keeps its order.
    */
   private void browseFolder(TicketProcessFolder parentFolder, ArrayList<SelectOption> subOptions, int level) {
      List<TicketProcessFolder> subFolders = new ArrayList<>(parentFolder.getSubFolders());
      subFolders.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
      for (TicketProcessFolder ticketProcessFolder : subFolders) {
         subOptions.add(new SelectOption(ticketProcessFolder.getId().toString(),
                                         ticketProcessFolder.getName(),
                                         ticketProcessFolder.isEmpty() ? "emptyFolder" : "folder",
                                         level));
         browseFolder(ticketProcessFolder, subOptions, level + 1);
      }
   }
}
