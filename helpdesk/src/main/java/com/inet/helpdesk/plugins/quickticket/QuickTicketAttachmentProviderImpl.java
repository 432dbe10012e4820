/*
 * Lists the attachments of one quick-ticket. It translates the quick-ticket's GUID into its
 * internal integer ID through the persistence layer, then asks the attachment service for the full
 * data of QuickTicketAttachment entries owned by that ID. Only the attachment rows are returned,
 * and the file rows in the service's map are dropped.
 */
package com.inet.helpdesk.plugins.quickticket;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketAttachmentProvider;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link QuickTicketAttachmentProvider}.
 * <p>
 * Used for retrieving attachments belonging to quick-tickets.
 * </p>
 */
public class QuickTicketAttachmentProviderImpl implements QuickTicketAttachmentProvider {

    private QuickTicketPersistence persistence;

    /**
     * Fails fast on null, so every later lookup can rely on the persistence.
     */
    public QuickTicketAttachmentProviderImpl(QuickTicketPersistence persistence) {
        if (persistence == null) {
            throw new IllegalArgumentException("persistence must not be null");
        }
        this.persistence = persistence;
    }

    @Override
    public List<AttachmentRow> getQuickTicketAttachments(GUID quickTicketID) {
        if (quickTicketID == null) {
            throw new IllegalArgumentException("ID of quick-ticket must not be null");
        }

        // The service is queried by the integer ID, and an unknown GUID raises an exception
        // instead of giving an empty list.
        final Integer intID = persistence.getIntID(quickTicketID);
        if (intID == null) {
            throw new IllegalArgumentException("quick-ticket with ID = \"" + quickTicketID + "\" does not exist");
        }

        final AttachmentService attService =
                ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
        try {
            Map<AttachmentRow, AttachmentFileRow> fullAttachmentData = attService.getFullAttachmentDataFor(
                AttachmentOwnerType.QuickTicketAttachment, Collections.singletonList(intID));
            // Copies the map's keys into a new list in the map's iteration order.
            return new ArrayList<>(fullAttachmentData.keySet());
        } catch (SQLException ex) {
            // Wraps the checked SQLException so that callers of the interface method see an
            // unchecked error.
            throw new PersistenceException(ex);
        }
    }

}
