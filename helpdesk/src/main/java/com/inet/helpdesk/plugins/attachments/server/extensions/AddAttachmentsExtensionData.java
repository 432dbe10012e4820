package com.inet.helpdesk.plugins.attachments.server.extensions;

import java.util.ArrayList;
import java.util.List;

import com.inet.helpdesk.shared.rpc.LargeContent;

/**
 * The attachments that a ticket action or a new ticket adds to its step, handed over as extension argument
 * {@code AttachmentsServerPlugin.EXTARG_ATTACHMENTS}.
 */
public class AddAttachmentsExtensionData {

    private final List<LargeContent> attachments;

    /**
     * Creates the data.
     * @param attachments the attachments with their content
     */
    public AddAttachmentsExtensionData( List<LargeContent> attachments ) {
        this.attachments = attachments == null ? new ArrayList<>() : attachments;
    }

    /**
     * @return the attachments with their content
     */
    public List<LargeContent> getAttachments() {
        return attachments;
    }

    /**
     * @return a copy with its own list of the same attachments
     */
    public AddAttachmentsExtensionData copy() {
        return new AddAttachmentsExtensionData( new ArrayList<>( attachments ) );
    }

    @Override
    public int hashCode() {
        return attachments.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof AddAttachmentsExtensionData && attachments.equals( ((AddAttachmentsExtensionData)obj).attachments );
    }
}
