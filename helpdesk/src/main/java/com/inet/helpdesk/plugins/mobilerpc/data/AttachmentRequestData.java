package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.shared.rpc.LargeContent;

/**
 * A request to create an attachment
 *
 */
public class AttachmentRequestData extends AbstractRequestData {

    /**
     * -1 remains when the ticket id is absent from the deserialized request.
     */
    private int ticketId = -1;

    private LargeContent[] attachments;

    /**
     * The default constructor for deserialize
     */
    public AttachmentRequestData() {
        // nothing needed for deserialize
    }

    /**
     * Create a new instance
     *
     * @param ticketId the id of the ticket
     * @param attachments the new attachments to add
     */
    public AttachmentRequestData(int ticketId, LargeContent[] attachments) {
        this.ticketId = ticketId;
        this.attachments = attachments;
    }

    /**
     * Gets the ticket ID
     *
     * @return the ticket ID
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * Gets the new attachments to add
     *
     * @return the new attachments to add
     */
    public LargeContent[] getAttachments() {
        // The stored array is returned directly, not copied. It is null when no attachments were
        // sent.
        return attachments;
    }
}
