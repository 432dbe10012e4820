package com.inet.helpdesk.plugins.forms.client.handler.ticketlist;

import com.inet.helpdesk.plugins.forms.client.data.config.LoadAvailableTicketCreationFormEntriesResponse;
import com.inet.helpdesk.plugins.forms.client.data.model.SingleFormEntryDescription;
import com.inet.helpdesk.plugins.forms.server.util.LoadFormEntriesUtil;
import com.inet.http.servlet.ClientLocale;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Service method that loads the forms available for ticket creation.
 */
public class LoadAvailableTicketCreationFormEntries extends ServiceMethod<Void, LoadAvailableTicketCreationFormEntriesResponse> {

    @Override
    public String getMethodName() {
        return "ticketforms.loadavailableticketcreationforms";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public LoadAvailableTicketCreationFormEntriesResponse invoke(HttpServletRequest req, HttpServletResponse resp,
            Void payload) throws IOException {

        List<SingleFormEntryDescription> entries = new ArrayList<>();
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // Without a logged-in user the client gets an empty list and no forms are looked up.
        if (currentUserAccount == null) {
            return new LoadAvailableTicketCreationFormEntriesResponse(entries);
        }

        // The tree comes unsorted; ordering is applied below, after the whole tree is built.
        entries = LoadFormEntriesUtil.getTicketCreationFormEntries();

        sortRecursively(entries);
        return new LoadAvailableTicketCreationFormEntriesResponse(entries);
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
        if (entries == null || entries.isEmpty()) {
            return;
        }

        // The collator follows the client's locale so labels are ordered as in the user's
        // language.
        Collator collator = Collator.getInstance(ClientLocale.getThreadLocale());

        // Sort current level
        Collections.sort(entries, (e1, e2) -> {
            // Folders before forms
            if (e1.isFolder() != e2.isFolder()) {
                return e1.isFolder() ? -1 : 1;
            }

            // Alphabetical by label
            int labelCompare = collator.compare(e1.getLabel(), e2.getLabel());
            if (labelCompare != 0) {
                return labelCompare;
            }

            // Ids are compared as strings only to break ties between equal labels, giving a stable
            // order between calls.
            return e1.getId().toString().compareTo(e2.getId().toString());
        });

        // Sort children recursively
        for (SingleFormEntryDescription entry : entries) {
            // Each level is sorted on its own; a null or empty child list ends the recursion.
            sortRecursively(entry.getChildren());
        }
    }

}
