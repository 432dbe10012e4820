/*
 * Declares the ticket attachment operations: listing a ticket's attachments for a context or
 * across its bundle, storing a new file read from a stream with its upload type, and deleting
 * attachments. Storing and deleting may throw IOException.
 */
package com.inet.helpdesk.plugins.attachments.server.api;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescriptionList;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.shared.http.upload.AttachmentType;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface TicketAttachmentProvider {

    /**
     * The ticket id is a boxed Integer here but a primitive int in the bundle lookup below.
     */
    AttachmentDescriptionList getAttachmentsForTicket(Integer ticketId, ContextType contextType);
    AttachmentDescriptionList getAllTicketBundleAttachments(int ticketId);

    AttachmentDescription addFile( AttachmentDescription attachment, InputStream content, AttachmentType type ) throws IOException;

    void deleteAttachments(List<AttachmentDescription> deletedAttachmentList) throws IOException;

}
