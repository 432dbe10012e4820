package com.inet.helpdesk.plugins.quickticket.api;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.id.GUID;

import java.util.List;

/**
 * This provider returns a list of attachments that have been added by the user into a quick ticket.
 */
public interface QuickTicketAttachmentProvider
{

    /**
     * Returns the attachments of the quick ticket with the given ID.
     */
    List<AttachmentRow> getQuickTicketAttachments( GUID quickTicketID );

}
