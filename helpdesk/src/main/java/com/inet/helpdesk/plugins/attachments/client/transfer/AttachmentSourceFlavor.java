package com.inet.helpdesk.plugins.attachments.client.transfer;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;

import java.awt.datatransfer.DataFlavor;

/**
 * DataFlavor for import/export of attachments.
 *
 */
public class AttachmentSourceFlavor extends DataFlavor{

    public static final String ATTACHMENT_MIME_TYPE = "application/vnd.inetsoftware.attachment";
    public static final String PARAM_ID = "PARAM_ID";
    public static final String PARAM_SUBCONTEXT = "PARAM_SUBCONTEXT";

    /**
     * Creates a new AttachmentSourceFlavor
     * @param id the id of the attachment container
     * @param sourceType the AttachmentOwnerType of the attachment container
     * @throws ClassNotFoundException if the representation class of the flavor cannot be loaded
     */
    public AttachmentSourceFlavor(int id, AttachmentOwnerType sourceType) throws ClassNotFoundException {
        // Builds the MIME type from the owner id and subcontext, e.g. id 42 gives
        // "application/vnd.inetsoftware.attachment;PARAM_ID=42;PARAM_SUBCONTEXT=" followed by the
        // subcontext. With no class parameter, the representation class is InputStream.
        super(ATTACHMENT_MIME_TYPE + ";" + PARAM_ID + "=" + id + ";"+ PARAM_SUBCONTEXT +"=" + sourceType.getAttachmentSubContext());
    }
}
