// Stand-in for the platform's mail part split from a text, written from the program's calls; not the maker's code.
package com.inet.mail.api;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;

/**
 * A part that was split out of a text body that held a multipart mail (some mailers send multipart mails as
 * "text/plain"). It is made from the header text; the content is set afterwards.
 */
public class PartContent extends MimeBodyPart {

    /**
     * @param header the header lines of the part
     * @throws MessagingException if the headers can't be read
     */
    public PartContent( String header ) throws MessagingException {
        super( new InternetHeaders( new ByteArrayInputStream( header.getBytes( StandardCharsets.ISO_8859_1 ) ) ), new byte[0] );
    }

    @Override
    public Object getContent() {
        try {
            return super.getContent();
        } catch( Exception e ) {
            return "";
        }
    }

    /**
     * @return the "Content-Transfer-Encoding" of the part, or null
     */
    public String getTransferEncoding() {
        try {
            return getEncoding();
        } catch( MessagingException e ) {
            return null;
        }
    }
}
