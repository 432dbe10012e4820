// Stand-in for the platform's mail part and attachment helpers, written from the program's calls; not the maker's code.
package com.inet.mail.api;

import java.util.List;

import jakarta.mail.Multipart;
import jakarta.mail.Part;

/**
 * Splits mails into their parts and finds names for the files of the attachments.
 */
public class MailAttachmentUtilities {

    private static final String BOUNDARY = "boundary=";

    private static final String HEADER_END = "\r\n\r\n";

    private MailAttachmentUtilities() {
    }

    /**
     * The content type of a part, lower case. Some mailers give "text/plain" while the "Content-Type" header
     * says HTML or multipart; then the header wins.
     * @param part the part
     * @return the content type, "" if it can't be read
     */
    public static String getContentType( Part part ) {
        try {
            String type = part.getContentType();
            type = type != null ? type.toLowerCase() : "";
            String[] header = part.getHeader( "Content-Type" );
            if( header != null && header.length > 0 ) {
                String fromHeader = header[0];
                if( type.startsWith( "text/plain" ) && fromHeader.toLowerCase().startsWith( "text/html" ) ) {
                    type = fromHeader.toLowerCase();
                } else if( type.startsWith( "text/plain" ) && fromHeader.toLowerCase().startsWith( "multipart/" ) && fromHeader.indexOf( BOUNDARY ) > -1 ) {
                    type = fromHeader;
                }
            }
            return type;
        } catch( Exception e ) {
            BaseEmail.LOGGER.error( e );
            return "";
        }
    }

    /**
     * Adds the leaf parts of a part (a mail or a multipart) to the list, in order.
     * @param part the part
     * @param list the list to fill
     * @param alternativePart whether the part is an alternative of a "multipart/alternative"
     * @throws Exception if the mail can't be read
     */
    public static void fetchParts( Part part, List<PartHandler> list, boolean alternativePart ) throws Exception {
        if( part.isMimeType( "multipart/*" ) ) {
            Multipart multipart = (Multipart)part.getContent();
            boolean alternative = part.isMimeType( "multipart/alternative" );
            for( int i = 0; i < multipart.getCount(); i++ ) {
                fetchParts( multipart.getBodyPart( i ), list, alternative );
            }
        } else {
            String contentType = getContentType( part );
            if( contentType.startsWith( "multipart/" ) ) {
                splitTextMultipart( part, list, contentType );
            } else {
                list.add( new PartHandler( part, alternativePart ) );
            }
        }
    }

    /**
     * Splits a "text/plain" part whose content is a multipart mail.
     */
    private static void splitTextMultipart( Part part, List<PartHandler> list, String contentType ) throws Exception {
        String declared = part.getContentType();
        declared = declared != null ? declared.toLowerCase() : "";
        if( contentType.indexOf( BOUNDARY ) < 0 || !declared.startsWith( "text/plain" ) ) {
            throw new IllegalArgumentException( "no boundarys" );
        }
        splitMultipart( list, part.getContent().toString(), contentType );
    }

    private static void splitMultipart( List<PartHandler> list, String message, String contentType ) throws Exception {
        String boundary = contentType.substring( contentType.indexOf( BOUNDARY ) + BOUNDARY.length() ).replace( "\"", "" ).trim();
        int semicolon = boundary.indexOf( ';' );
        if( semicolon > -1 ) {
            boundary = boundary.substring( 0, semicolon ).trim();
        }
        int start = message.indexOf( boundary );
        if( start < 0 ) {
            return;
        }
        for( int end = message.indexOf( boundary, start + boundary.length() ); end > -1; end = message.indexOf( boundary, start + boundary.length() ) ) {
            int cutStart = start + boundary.length();
            int cutEnd = end - 1;
            while( cutStart < cutEnd && message.charAt( cutStart ) < 32 ) {
                cutStart++;
            }
            while( cutEnd > cutStart && (message.charAt( cutEnd ) < 32 || message.charAt( cutEnd ) == '-') ) {
                cutEnd--;
            }
            if( cutEnd >= cutStart ) {
                createPart( message.substring( cutStart, cutEnd + 1 ), list );
            }
            start = end;
        }
    }

    private static void createPart( String content, List<PartHandler> list ) throws Exception {
        int endOfHeader = content.indexOf( HEADER_END );
        if( endOfHeader < 0 ) {
            return;
        }
        String header = content.substring( 0, endOfHeader + 2 );
        String partContent = content.substring( endOfHeader + 4 );
        PartContent part = new PartContent( header );
        String type = part.getContentType() == null ? "" : part.getContentType();
        if( type.toLowerCase().indexOf( "multipart/" ) > -1 ) {
            splitMultipart( list, partContent, type );
        } else {
            part.setContent( partContent, type.isEmpty() ? "text/plain" : type );
            list.add( new PartHandler( part, false ) );
        }
    }

    /**
     * Reads the value of "charset=" in a text such as a "meta" tag.
     * @param meta the text
     * @param charsetIndex the position of "charset="
     * @return the charset
     */
    public static String extractCharset( String meta, int charsetIndex ) {
        meta = meta.replace( '"', ' ' );
        int end = meta.indexOf( ' ', charsetIndex + 10 );
        if( end > -1 ) {
            return meta.substring( charsetIndex + 8, end ).trim();
        }
        return meta.substring( charsetIndex + 8 ).trim();
    }

    /**
     * A file name that none of the attachments has yet (ignoring case); a number in brackets is added if
     * needed.
     * @param name the name without extension
     * @param ext the extension with dot
     * @param attachments the attachments so far
     * @return the file name
     */
    public static String getFileName( String name, String ext, List<AttachedFile> attachments ) {
        name = normalisiertenFileName( name );
        String test = name + ext;
        if( !exists( test, attachments ) ) {
            return test;
        }
        for( int n = 1; n < 100; n++ ) {
            test = name + '(' + n + ')' + ext;
            if( !exists( test, attachments ) ) {
                return test;
            }
        }
        return test;
    }

    private static boolean exists( String name, List<AttachedFile> attachments ) {
        for( AttachedFile file : attachments ) {
            if( file.getFileName() != null && file.getFileName().equalsIgnoreCase( name ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the characters that a file system doesn't take.
     * @param name a file name or path
     * @return the name
     */
    public static String normalisiertenFileName( String name ) {
        name = name.replace( "%20", "_" );
        name = name.replace( "=20", "_" );
        name = name.replace( '?', '_' );
        name = name.replace( '*', '_' );
        name = name.replace( '/', '_' );
        name = name.replace( '\\', '_' );
        name = name.replace( ':', '_' );
        name = name.replace( '"', '_' );
        name = name.replace( '<', '_' );
        name = name.replace( '>', '_' );
        name = name.replace( '|', '_' );
        return name;
    }
}
