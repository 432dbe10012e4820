// Stand-in for the platform's mail copy keeping its date, written from the program's calls; not the maker's code.
package com.inet.mail.api;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

/**
 * A copy of a mail that keeps its "Date" and "Message-ID" headers when it is saved.
 */
public class DatePreservedMimeMessage extends MimeMessage {

    /**
     * @param source the mail to copy
     * @throws MessagingException if it can't be read
     */
    public DatePreservedMimeMessage( MimeMessage source ) throws MessagingException {
        super( source );
    }

    @Override
    protected void updateHeaders() throws MessagingException {
        String[] date = getHeader( "Date" );
        String[] messageId = getHeader( "Message-ID" );
        super.updateHeaders();
        if( date != null && date.length > 0 ) {
            setHeader( "Date", date[0] );
        }
        if( messageId != null && messageId.length > 0 ) {
            setHeader( "Message-ID", messageId[0] );
        }
    }
}
