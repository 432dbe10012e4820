/*
 * Lists the processes and direct subfolders of one folder, or of the root when no folder id is
 * given, together with the breadcrumb path down to that folder. With a search term, a process
 * stays in the list if its name or description contains the term, ignoring case. A subfolder stays
 * if its own name, a folder name below it, or the name of a process anywhere inside it matches.
 * When the opened folder or one of its ancestors already matches, the term is dropped and the
 * whole folder content is shown. Users with configuration permission for template definition also
 * receive the default settings for new processes.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugins.ticketprocess.client.data.GetTicketProcessListRequest;
import com.inet.helpdesk.plugins.ticketprocess.client.data.GetTicketProcessListResponse;
import com.inet.helpdesk.plugins.ticketprocess.client.data.ProcessDescription;
import com.inet.helpdesk.plugins.ticketprocess.client.data.ProcessFolderDescription;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Returns the processes and sub folders of a process folder, optionally filtered by a search term.
 */
public class GetTicketProcessList
            extends
               AbstractTicketProcessHandler<GetTicketProcessListRequest, GetTicketProcessListResponse> {

   @Override
   public String getMethodName() {
      return "ticketprocess.getprocesslist";
   }

   @Override
   public GetTicketProcessListResponse handle(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              GetTicketProcessListRequest payload) throws IOException {
      ArrayList<ProcessDescription> processList = new ArrayList<>();
      ArrayList<ProcessFolderDescription> foldersList = new ArrayList<>();
      Stack<ProcessFolderDescription> folderBreadcrumbs = new Stack<>();

      TicketProcessManager ticketProcessManager = ServerPluginManager.getInstance()
                                                                     .getSingleInstance(TicketProcessManager.class);
      String processFolderId = payload.getProcessFolderId();

      List<TicketProcess> processes = null;
      List<TicketProcessFolder> subfolders = null;
      String searchTerm = payload.getSearchTerm();
      // A non-empty folder id must parse as a GUID.
      if (!StringFunctions.isEmpty(processFolderId)) {
         GUID processFolderGuid = GUID.valueOf(processFolderId);

         TicketProcessFolder folder = ticketProcessManager.getFolder(processFolderGuid);
         // For an unknown folder id, processes and subfolders stay null, so both lists come back
         // empty. The breadcrumb lookup then returns without adding anything.
         if (folder != null) {
            // if parent has match the search term should be reseted
            if (!StringFunctions.isEmpty(searchTerm) && hasParentMatch(searchTerm, folder)) {
               searchTerm = "";
            }

            processes = folder.getProcesses();
            subfolders = folder.getSubFolders();
         }
         // Breadcrumbs are built only when a folder id is given, so a root listing has none.
         getFolderBreadCrumbs(processFolderGuid, folderBreadcrumbs, ticketProcessManager);
      } else {
         TicketProcessFolder folder = ticketProcessManager.getRootFolder();
         processes = folder.getProcesses();
         subfolders = folder.getSubFolders();
      }

      if (processes != null) {

         for (TicketProcess ticketProcess : processes) {
            // A process that fails validation, with any Throwable, is still listed, but flagged as
            // having errors.
            boolean hasErrors = false;
            try {
               ticketProcess.validate();
            } catch (Throwable t) {
               hasErrors = true;
            }
            String description = ticketProcess.getDescription();
            // The search compares lowercased strings with contains, so searching "Onb" finds
            // "onboarding". A null description can never match.
            if (StringFunctions.isEmpty(searchTerm)) {
               processList.add(new ProcessDescription(ticketProcess.getId(),
                                                      ticketProcess.getName(),
                                                      description,
                                                      hasErrors,
                                                      ticketProcess.getParallelTickets().size() > 0,
                                                      ticketProcess.canBeChangedWhenActive(),
                                                      ticketProcess.getAutoResourceAccess().name()));

            } else if (ticketProcess.getName().toLowerCase().contains(searchTerm.toLowerCase())
                       || description != null && description.toLowerCase().contains(searchTerm.toLowerCase())) {
               processList.add(new ProcessDescription(ticketProcess.getId(),
                                                      ticketProcess.getName(),
                                                      description,
                                                      hasErrors,
                                                      ticketProcess.getParallelTickets().size() > 0,
                                                      ticketProcess.canBeChangedWhenActive(),
                                                      ticketProcess.getAutoResourceAccess().name()));

            }
         }
      }
      if (subfolders != null) {
         for (TicketProcessFolder subfolder : subfolders) {
            // Folder matching looks only at names, at any depth, and never at process
            // descriptions.
            if (StringFunctions.isEmpty(searchTerm)) {
               foldersList.add(new ProcessFolderDescription(subfolder.getId().toString(),
                                                            subfolder.getName(),
                                                            subfolder.isEmpty(),
                                                            !subfolder.getSubFolders().isEmpty()));
            } else {
               // only add list of folders which are matching the search
               if (isMatchiongFolder(searchTerm, subfolder)) {
                  foldersList.add(new ProcessFolderDescription(subfolder.getId().toString(),
                                                               subfolder.getName(),
                                                               subfolder.isEmpty(),
                                                               !subfolder.getSubFolders().isEmpty()));
               }
            }

         }
      }
      // Process names are ordered with a collator for the client's locale, so accents and case
      // follow that language's rules. Equal names fall back to the id string so the order is
      // stable.
      processList.sort(new Comparator<ProcessDescription>() {
         @Override
         public int compare(ProcessDescription o1, ProcessDescription o2) {
            int compare = Collator.getInstance(ClientLocale.getThreadLocale()).compare(o1.getName(), o2.getName());
            if (compare == 0) {
               compare = o1.getId().toString().compareTo(o2.getId().toString());
            }
            return compare;
         }
      });
      // Folders are sorted case-insensitively, without the locale collator, and ties are again
      // broken by the id string.
      foldersList.sort(new Comparator<ProcessFolderDescription>() {
         @Override
         public int compare(ProcessFolderDescription o1, ProcessFolderDescription o2) {
            int compare = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
            if (compare == 0) {
               compare = o1.getId().toString().compareTo(o2.getId().toString());
            }
            return compare;
         }
      });
      // Stays null for users without the permission, so the client receives no defaults.
      HashMap<String, String> defaultSettings = null;
      if (SystemPermissionChecker.checkAccess(Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION)) {
         defaultSettings = new HashMap<>();
         defaultSettings.put("autoResourceAccess",
                             TicketProcessManager.CONFIGVALUE_DEFAULT_ADDITIONAL_ACCESS_LEVEL.get().name());
         defaultSettings.put("canBeChangedWhenActive",
                             TicketProcessManager.CONFIGVALUE_DEFAULT_PROCESS_EDITABLE_ON_APPLICATION.get()
                                                                                                     .toString());
      }
      return new GetTicketProcessListResponse(processList,
                                              foldersList,
                                              folderBreadcrumbs,
                                              defaultSettings);
   }

   /**
    * Checks the folder's own name first, then walks up through each parent until it finds a match
    * or reaches a folder without a parent.
    */
   private boolean hasParentMatch(String searchTerm, TicketProcessFolder folder) {
      if (folder.getName().toLowerCase().contains(searchTerm.toLowerCase())) {
         return true;
      } else if (folder.getParent() != null) {
         return hasParentMatch(searchTerm, folder.getParent());
      }
      return false;
   }

   /**
    * Checks the folder's name, then the names of processes directly inside it, then its subfolders
    * recursively. Any match at any depth makes the whole folder visible.
    */
   private boolean isMatchiongFolder(String searchTerm, TicketProcessFolder rootFolder) {
      String lowerSearchTerm = searchTerm.toLowerCase();
      List<TicketProcess> processes = rootFolder.getProcesses();
      if (rootFolder.getName().toLowerCase().contains(lowerSearchTerm)) {
         return true;
      } else if (processes.stream().anyMatch(p -> p.getName().toLowerCase().contains(lowerSearchTerm))) {
         return true;
      }
      for (TicketProcessFolder ticketProcessFolder : rootFolder.getSubFolders()) {
         if (ticketProcessFolder.getName().toLowerCase().contains(lowerSearchTerm)) {
            return true;
         } else if (isMatchiongFolder(searchTerm, ticketProcessFolder)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Each call inserts its folder at index 0 and then recurses into the parent, so the stack ends
    * up ordered from the top-most ancestor down to the opened folder. Opening C in A > B > C gives
    * [C], then [B, C], then [A, B, C]. A folder that is missing or has an empty name ends the
    * walk, so neither it nor its ancestors appear.
    */
   private void getFolderBreadCrumbs(GUID processFolderGuid,
                                     Stack<ProcessFolderDescription> folderBreadcrumbs,
                                     TicketProcessManager ticketProcessManager) {
      TicketProcessFolder folder = ticketProcessManager.getFolder(processFolderGuid);
      if (folder == null || StringFunctions.isEmpty(folder.getName())) {
         return;
      }
      ProcessFolderDescription d = new ProcessFolderDescription(processFolderGuid.toString(),
                                                                folder.getName(),
                                                                folder.isEmpty(),
                                                                !folder.getSubFolders().isEmpty());
      //we are building a reverse list 
      //B->C reversed -> C ->B;
      folderBreadcrumbs.insertElementAt(d, 0);

      // doing recursions to get all folders
      TicketProcessFolder parentFolder = folder.getParent();
      if (parentFolder != null) {
         getFolderBreadCrumbs(parentFolder.getId(), folderBreadcrumbs, ticketProcessManager);
      }

   }
}
