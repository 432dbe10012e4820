package com.inet.helpdesk.plugins.forms.client.handler.ticketlist;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.forms.client.data.config.LoadAvailableModifyFormEntriesRequest;
import com.inet.helpdesk.plugins.forms.client.data.config.LoadAvailableTicketCreationFormEntriesResponse;
import com.inet.helpdesk.plugins.forms.client.data.model.SingleFormEntryDescription;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.FormExecutionInfo;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the forms that can be applied to an existing ticket as a folder tree, for the ticket's
 * "Modify" menu.
 */
public class LoadAvailableModifyFormEntries
        extends ServiceMethod<LoadAvailableModifyFormEntriesRequest, LoadAvailableTicketCreationFormEntriesResponse> {

    @Override
    public String getMethodName() {
        return "ticketforms.loadavailablemodifyforms";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public LoadAvailableTicketCreationFormEntriesResponse invoke(HttpServletRequest req, HttpServletResponse resp,
            LoadAvailableModifyFormEntriesRequest payload) throws IOException {

        // Initialize an empty list of form entries to store the results.
        List<SingleFormEntryDescription> entries = new ArrayList<>();

        // Check if a user is logged in; return an empty response if not.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // Without a logged-in user no forms are looked up; the client gets an empty list.
        if (currentUserAccount == null) {
            return new LoadAvailableTicketCreationFormEntriesResponse(entries);
        }

        // Generate the list of forms to be added to the "Modify" menu.
        entries = getModifyFormEntries(payload.getTicketId());

        // Sort each list alphabetically, with folders above detail entries.
        sortRecursively(entries);
        // Sorting runs once on the finished tree; the builder itself returns entries in folder
        // listing order.
        return new LoadAvailableTicketCreationFormEntriesResponse(entries);
    }

    /**
     * Creates the entire tree of form entries.
     * This method builds the context menu based on the folder structure of the forms.
     *
     * @param ticketId the id of the ticket to which the forms should be applied.
     * @return A list of SingleFormEntryDescription objects representing the form entries in the ticket forms config tree.
     */
    private List<SingleFormEntryDescription> getModifyFormEntries(int ticketId) {
        // Initialize an empty list to store the results.
        List<SingleFormEntryDescription> entries = new ArrayList<>();

        // Get the FormsManager instance to manage form-related operations.
        FormsManager manager = ServerPluginManager.getInstance().getSingleInstance(FormsManager.class);

        // Retrieve the root folder ID from the forms manager.
        GUID rootFolderID = manager.getRootFolderID();

        // Declare a variable for the root folder.
        FormDir rootFolder = null;

        // Use a privileged user account scope to get the root folder.
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            // Get the root folder using its ID.
            rootFolder = manager.getFolder(rootFolderID);
        }

        // Recursively build the entire tree starting from the root folder and add it to the entries list.
        entries.addAll(buildModifyFormEntryTree(rootFolder, manager, ticketId));

        // Return the list of entries.
        return entries;
    }

    /**
     * Recursively builds the tree of form entries.
     * This method traverses forms, filters them, and constructs the context menu structure.
     *
     * @param folder    the current folder being processed.
     * @param manager   the FormsManager for managing form operations.
     * @param ticketId  the ticket ID associated with the operation.
     * @return A list of SingleFormEntryDescription objects representing the form entries in the ticket forms config tree.
     */
    private List<SingleFormEntryDescription> buildModifyFormEntryTree(FormDir folder, FormsManager manager,
            int ticketId) {
        // Load the ticket to get its GUID.
        TicketVO ticket = TicketManager.getReader().getTicket(ticketId);
        // The ticket is loaded again at every folder level of the recursion, so deep folder trees
        // cost one ticket lookup per folder.
        List<SingleFormEntryDescription> entries = new ArrayList<>();

        // An unknown ticket id yields no entries here, so every parent folder is also dropped and
        // the whole menu ends up empty.
        if (ticket == null) {
            return entries;
        }

        // Retrieve the ticket GUID from the ticket entity.
        GUID ticketGUID = ticket.getAttribute(Tickets.ATTRIBUTE_TICKET_GUID);

        // Get a list of forms in the folder that can be viewed and keep only the ones that can be applied.
        manager.listAnyViewableFormSharedInFolder(folder.getFolderID())
                .stream()
                .filter(form -> {
                    // Any Throwable from validation only removes this form, so one broken form
                    // cannot make the whole menu fail.
                    try {
                        // Validate the form; exclude it if validation fails.
                        form.validate();
                    } catch ( Throwable t) {
                        return false;
                    }
                    // Keep only activated forms.
                    if (!form.isActivated()) {
                        return false;
                    }
                    // Keep only forms with the modify submit type.
                    if (!(form.getSubmitType() == 2)) {
                        return false;
                    }
                    // checkCanApplyForm reports a refusal by throwing; any exception, not only an
                    // access denial, removes the form.
                    try {
                        // Check if the user can apply the form to the ticket; exclude the form if not.
                        manager.checkCanApplyForm(form.getId(), ticketGUID);
                    } catch (Exception ex) {
                        return false;
                    }
                    return true;
                })
                .forEach(form -> {
                    // If encoding fails for one form, only that form is left out of the menu and
                    // nothing is logged.
                    try {
                        // Create a new Execution Info Encoder based on the form ID and ticket GUID.
                        FormExecutionInfo info = new FormExecutionInfo(ticketGUID, form.getId());
                        // The entry id carries both the ticket GUID and the form id;
                        // FormExecutionServlet decodes this string from the request path.
                        String encodedId = info.toEncodedString();
                        // Create a SingleFormEntryDescription based on the encoded ID and form name.
                        SingleFormEntryDescription formEntry = new SingleFormEntryDescription(encodedId, form.getName(),
                            false);
                        // Add this created entry to the list.
                        entries.add(formEntry);
                    } catch (IOException e) {
                        // Ignore exception and continue.
                    }
                });

        // Recursively add subfolders and their corresponding form items.
        for (FormDir subfolder : folder.getChildren()) {
            // Folder entries use the plain folder GUID string as id and are flagged as folders, so
            // the client can tell them apart from encoded form ids.
            SingleFormEntryDescription folderEntry = new SingleFormEntryDescription(subfolder.getFolderID().toString(),
                    subfolder.getName(), true);
            folderEntry.getChildren().addAll(buildModifyFormEntryTree(subfolder, manager, ticketId));
            // Folders with no applicable form anywhere below them are omitted, so the menu never
            // shows empty branches.
            if (!folderEntry.getChildren().isEmpty()) {
                entries.add(folderEntry);
            }
        }

        // Return the list of entries.
        return entries;
    }

    /**
     * Recursively sorts a list of {@link SingleFormEntryDescription} objects and their children.
     * <p>
     * Sorting rules:
     * <ul>
     * <li>Folders are sorted before forms</li>
     * <li>Alphabetical sorting by label/name</li>
     * <li>Secondary sort by ID for consistency</li>
     * </ul>
     *
     * @param entries the list of entries to sort; may be {@code null} or empty.
     */
    private void sortRecursively(List<SingleFormEntryDescription> entries) {
        // Entries without children may pass null here, so the recursion needs no null check at the
        // call site.
        if (entries == null || entries.isEmpty()) {
            return;
        }

        // The collator uses the client's locale so labels are ordered as in the user's language,
        // not by raw character codes.
        Collator collator = Collator.getInstance(ClientLocale.getThreadLocale());

        // Sort current level
        Collections.sort(entries, (e1, e2) -> {
            // Folders before forms
            if (e1.isFolder() != e2.isFolder()) {
                // Folders always sort before forms, whatever their labels.
                return e1.isFolder() ? -1 : 1;
            }

            // Alphabetical by label
            int labelCompare = collator.compare(e1.getLabel(), e2.getLabel());
            if (labelCompare != 0) {
                return labelCompare;
            }

            // Equal labels fall back to the id so entries with the same name keep a stable order
            // between calls.
            return e1.getId().compareTo(e2.getId());
        });

        // Sort children recursively
        for (SingleFormEntryDescription entry : entries) {
            // Each level is sorted on its own; children never move to another level.
            sortRecursively(entry.getChildren());
        }
    }

}
