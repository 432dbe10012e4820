package com.inet.helpdesk.core.mail.extension;

/**
 * Changes a mail of a step before it is sent (e.g. adds the attachments of the step); registered at the
 * server plugin manager.
 */
public interface SendMailExtension
{
    /**
     * An attachment of the mail: its name in the mail and the path of its file
     */
    class AttachmentInfo
    {
        private final String fileName;

        private final String filePath;

        /**
         * @param fileName the name in the mail
         * @param filePath the path of the file
         */
        public AttachmentInfo( String fileName, String filePath )
        {
            this.fileName = fileName;
            this.filePath = filePath;
        }

        /** @return the name in the mail */
        public String getFileName()
        {
            return fileName;
        }

        /** @return the path of the file, in the attachment folder */
        public String getFilePath()
        {
            return filePath;
        }
    }

    /**
     * @param context the mail, to change
     * @param ticketId the ID of the ticket
     * @param reaStepId the ID of the step
     */
    void doExtendMailMessage( SendMailExtensionContext context, int ticketId, int reaStepId );
}
