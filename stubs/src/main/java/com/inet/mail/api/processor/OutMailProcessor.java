// Stand-in for the platform's outgoing mail processor, written from the program's calls; not the maker's code.
package com.inet.mail.api.processor;

import java.util.Collection;
import java.util.Enumeration;

import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

/**
 * Changes an outgoing mail before it is sent (for example, encrypts it); registered as extension.
 */
public interface OutMailProcessor {

    /** The recipient fields of a mail, in the order they are looked at. */
    Message.RecipientType[] RECIPIENT_TYPES = { Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC };

    /**
     * @param mail the mail
     * @param extraMessages more mails to send, which the processor may add to
     * @return the mail to send, the same or a new one
     * @throws Exception if the mail can't be processed
     */
    MimeMessage process( MimeMessage mail, Collection<MimeMessage> extraMessages ) throws Exception;

    /**
     * @param mail a mail
     * @return a copy with the same headers and content but no recipients
     * @throws MessagingException if the mail can't be read
     */
    static MimeMessage cloneMailWithoutRecipients( MimeMessage mail ) throws MessagingException {
        MimeMessage copy = new MimeMessage( mail );
        copy.setRecipients( Message.RecipientType.TO, (String)null );
        copy.setRecipients( Message.RecipientType.CC, (String)null );
        copy.setRecipients( Message.RecipientType.BCC, (String)null );
        Enumeration<Header> headers = mail.getAllHeaders();
        while( headers.hasMoreElements() ) {
            Header header = headers.nextElement();
            if( header.getName().equalsIgnoreCase( "Message-ID" ) ) {
                copy.setHeader( header.getName(), header.getValue() );
            }
        }
        return copy;
    }
}
