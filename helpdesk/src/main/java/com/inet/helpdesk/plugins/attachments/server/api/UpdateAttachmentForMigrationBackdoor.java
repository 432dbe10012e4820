package com.inet.helpdesk.plugins.attachments.server.api;

import com.inet.helpdesk.plugins.attachments.server.AttachmentService;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is special backdoor API that support only special implemented use cases. Only use the methods if you known what
 * you are doing.
 */
public interface UpdateAttachmentForMigrationBackdoor
{

    /**
     * Updates a attachment file
     * 
     * @param ticketId the ticket id
     * @param stepId the step id
     * @param fileInputStream the stream for the binary data
     * @param fileName the file name
     * @param fileLength the file length
     * @param lastModified the last modification date
     * @param checksum the checksum
     * @param isEmbedded set to true if the file is embedded
     * @return the answer of the update
     * @throws IOException if error occur
     */
    public AttachmentService.Answer updateTicketAttachment( int ticketId, int stepId, InputStream fileInputStream,
                                                            String fileName, long fileLength, long lastModified,
                                                            String checksum, boolean isEmbedded ) throws IOException;
}
