// Stand-in for the platform's mail part handler, written from the program's calls; not the maker's code.
package com.inet.mail.api;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeUtility;

/**
 * A leaf part of a read mail: its type, file name and content. The text body is picked with
 * {@link #getTextBodyPart(List)}; the other parts are attachments.
 */
public class PartHandler {

    private final Part part;
    private final boolean alternativePart;
    private final String contentType;
    private boolean bodyCandidate;

    /**
     * @param part the part
     * @param alternativePart whether it is an alternative of a "multipart/alternative"
     */
    public PartHandler( Part part, boolean alternativePart ) {
        this.part = part;
        this.alternativePart = alternativePart;
        this.contentType = MailAttachmentUtilities.getContentType( part );
    }

    /**
     * @return the part
     */
    public Part getPart() {
        return part;
    }

    /**
     * @return the content type, lower case
     */
    public String getContentTyp() {
        return contentType;
    }

    /**
     * @return whether the part is an attached mail
     */
    public boolean isMessage() {
        return contentType.startsWith( "message/rfc822" );
    }

    /**
     * @return whether the part is a delivery status notification
     */
    public boolean isDeliveryStatusPart() {
        return contentType.startsWith( "message/delivery-status" );
    }

    /**
     * @return whether the part is HTML
     */
    public boolean isHtmlPart() {
        return contentType.startsWith( "text/html" );
    }

    private boolean isAttachment() {
        try {
            return Part.ATTACHMENT.equalsIgnoreCase( part.getDisposition() ) || rawFileName() != null;
        } catch( MessagingException e ) {
            return false;
        }
    }

    private String rawFileName() {
        try {
            String name = part.getFileName();
            if( name == null || name.trim().isEmpty() ) {
                return null;
            }
            return MimeUtility.decodeText( name.trim() );
        } catch( MessagingException | UnsupportedEncodingException e ) {
            return null;
        }
    }

    /**
     * Decides whether the part can be the text body: a text/plain or text/html part that isn't an attachment.
     * @param list all parts of the mail
     * @param previousIndex the index of the part before this one, -1 for the first
     */
    public void checkPart( List<PartHandler> list, int previousIndex ) {
        bodyCandidate = (contentType.startsWith( "text/plain" ) || isHtmlPart() || contentType.isEmpty()) && !isAttachment();
    }

    /**
     * Takes the text body out of the list: the first part that can be the body; if it is an alternative, the
     * HTML alternative is taken and the other alternatives are dropped too.
     * @param list the parts, after {@link #checkPart(List, int)}; the body is removed from it
     * @return the body or null if the mail has none
     */
    public static PartHandler getTextBodyPart( List<PartHandler> list ) {
        PartHandler body = null;
        for( PartHandler handler : list ) {
            if( handler.bodyCandidate ) {
                body = handler;
                break;
            }
        }
        if( body == null ) {
            return null;
        }
        if( body.alternativePart ) {
            int index = list.indexOf( body );
            PartHandler html = null;
            int end = index;
            while( end < list.size() && list.get( end ).alternativePart && list.get( end ).bodyCandidate ) {
                if( html == null && list.get( end ).isHtmlPart() ) {
                    html = list.get( end );
                }
                end++;
            }
            if( html != null ) {
                body = html;
            }
            list.subList( index, end ).clear();
        } else {
            list.remove( body );
        }
        return body;
    }

    /**
     * @return the file name without extension; "Message" for an attached mail without name, else "Content"
     */
    public String getFileName() {
        String name = rawFileName();
        if( name == null ) {
            return isMessage() ? "Message" : "Content";
        }
        int dot = name.lastIndexOf( '.' );
        return dot > 0 ? name.substring( 0, dot ) : name;
    }

    /**
     * @return the extension with dot, from the file name or else from the content type
     */
    public String getFileExtention() {
        String name = rawFileName();
        if( name != null ) {
            int dot = name.lastIndexOf( '.' );
            if( dot > 0 ) {
                return name.substring( dot );
            }
        }
        if( isMessage() ) {
            return ".eml";
        }
        if( isHtmlPart() ) {
            return ".html";
        }
        if( contentType.startsWith( "text/" ) || isDeliveryStatusPart() || contentType.isEmpty() ) {
            return ".txt";
        }
        int slash = contentType.indexOf( '/' );
        if( slash > -1 ) {
            String sub = contentType.substring( slash + 1 );
            int end = sub.indexOf( ';' );
            sub = (end > -1 ? sub.substring( 0, end ) : sub).trim();
            if( sub.matches( "[a-z0-9]{1,5}" ) ) {
                return "." + sub;
            }
        }
        return ".dat";
    }

    /**
     * @return the "Content-ID" headers or null
     */
    public String[] getContentID() {
        return header( "Content-ID" );
    }

    /**
     * @return the "Content-Location" headers or null
     */
    public String[] getContentLocation() {
        return header( "Content-Location" );
    }

    private String[] header( String name ) {
        try {
            return part.getHeader( name );
        } catch( MessagingException e ) {
            return null;
        }
    }

    /**
     * @param name the name of a header
     * @return the first value or null
     */
    public String getPartHeader( String name ) {
        String[] values = header( name );
        return values == null || values.length == 0 ? null : values[0];
    }

    /**
     * @return the content as text
     * @throws IOException if it can't be read, UnsupportedEncodingException for an unknown charset
     * @throws MessagingException if the part can't be read
     */
    public String getContentAsString() throws IOException, MessagingException {
        Object content = part.getContent();
        if( content instanceof String ) {
            return (String)content;
        }
        if( content instanceof java.io.InputStream ) {
            try ( java.io.InputStream in = (java.io.InputStream)content ) {
                return new String( in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1 );
            }
        }
        return String.valueOf( content );
    }

    /**
     * @return the content of a delivery status part as text, else null (the part is then written as it is)
     */
    public String getPartContentString() {
        if( !isDeliveryStatusPart() ) {
            return null;
        }
        try {
            return getContentAsString();
        } catch( IOException | MessagingException e ) {
            return null;
        }
    }
}
