package com.inet.helpdesk.core.mail;

import com.inet.annotations.InternalApi;
import com.inet.mail.api.AttachedFile;

import java.io.IOException;
import java.sql.Connection;
import java.util.Vector;

/**
 * Extension for email reader.
 */
@InternalApi
public interface EmailReaderExtension {

    /**
     * Extend the mime message.
     *
     * @param con connection
     * @param ticketId ticket id
     * @param readId read id
     * @param fromAddress from address
     * @param attachments the attached files
     * @param mimeBody mime body
     * @param newTicket true if the mail created the ticket, false if it was added to an existing one
     * @return the updated mime body for the mail
     * @throws IOException if an error occurred
     */
    public String extend( Connection con, int ticketId, int readId, String fromAddress,
                          Vector<AttachedFile> attachments, String mimeBody, boolean newTicket ) throws IOException;

}
