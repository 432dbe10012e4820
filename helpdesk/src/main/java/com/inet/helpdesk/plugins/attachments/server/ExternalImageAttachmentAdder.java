package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.shared.rpc.LargeContent;

import java.io.IOException;
import java.util.Set;

/**
 * Interface for Adder of external images as attachments.
 */
public interface ExternalImageAttachmentAdder {
    /**
     * download and replace the referenced image in a step. Replace all images referenced by http: or https: by an attachment.
     * Also all images referenced by data will replaced by an attachment if the data is bigger than 500kb.
     *
     * @param targetType type of the new attachment
     * @param targetId id of the owner of the new attachment
     * @param stepId id the step (should be -1 id not used)
     * @param stepContent the content to convert
     * @return the new content or null if nothing was changed
     */
    String convertExternalImagesToAttachments(AttachmentOwnerType targetType, int targetId, int stepId, String stepContent);

    /**
     * <p>Finds the names of attachments that are referenced by given content.</p>
     *
     * @param ownerType type of the attachment.
     * @param ownerId id of the owner of the attachment.
     * @param stepId step of the attachment, -1 if the step is not used.
     * @param stepContent HTML content to search referenced attachments at.
     * @return a set of names of attachments referenced by image elements,
     *         in the form of names (no path prefix).
     *         May be empty but not null.
     */
    Set<String> findNamesOfReferencedAttachments(AttachmentOwnerType ownerType, int ownerId, int stepId, String stepContent);

    /**
     * Add attachments to step or ticket.
     *
     * @param targetAttType type
     * @param targetOwnerId id of the owner
     * @param targetStepId id of the step of the owner if needed.
     *
     * @param attachment the new attachment
     * @return the description of the added attachment
     * @throws IOException On any error
     */
    AttachmentDescription addAttachment(AttachmentOwnerType targetAttType, int targetOwnerId, int targetStepId, LargeContent attachment) throws IOException;

}
