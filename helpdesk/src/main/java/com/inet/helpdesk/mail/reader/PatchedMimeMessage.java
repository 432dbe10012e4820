package com.inet.helpdesk.mail.reader;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;

/**
 * Patch to preserve receive date.
 */
public class PatchedMimeMessage extends MimeMessage
{
    private Date receivedDate;

    /**
     * Create a copy from another message.
     * 
     * @param message the message.
     * @throws MessagingException on error.
     */
    public PatchedMimeMessage( MimeMessage message ) throws MessagingException
    {
        super( message );
        // MimeMessage itself reports no received date, so the source message's date is captured
        // here. Otherwise the copy would lose it.
        receivedDate = message.getReceivedDate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getReceivedDate() throws MessagingException
    {
        return receivedDate;
    }

}
