package com.inet.helpdesk.core.utils;

import com.inet.helpdesk.core.HDLogger;
import com.inet.mail.api.PartContent;
import com.inet.mail.api.PartHandler;

import java.util.ArrayList;
import java.util.Vector;

import jakarta.mail.Multipart;
import jakarta.mail.Part;

/*
 * Hilfsklasse um Mails aufzubereiten
 *
 */
public class MailAttachmentUtilities {

    private static final String           HEADER_END     = "\r\n\r\n";

    private static final String           BOUNDARY       = "boundary=";

    @SuppressWarnings("squid:S4738")
    private static final String           FILE_SEPARATOR = System.getProperty( "file.separator", "//" );

    /**
     * Test a AttachmentName by a patter (This pattern has '*' as wildcard)
     *
     * @param theName the name to test
     * @param patternString the pattern
     * @return true if the pattern is ok
     */
    public static boolean testAttachmentName( String theName, String patternString ) {
        // A null or empty pattern never matches.
        if( patternString == null || patternString.length() == 0 ) {
            return false;
        }

        // Patternsuche mit Sternchen als Joker
        int thePosition;
        // Only the first '*' acts as a wildcard; any later '*' is matched literally.
        if( ( thePosition = patternString.indexOf( '*' ) ) > -1 ) {
            if( thePosition == 0 ) // Dateiendung
            {
                // "*.pdf" means "ends with .pdf"; a lone "*" matches every name.
                return theName.endsWith( patternString.substring( 1 ) );
            }
            if( thePosition == patternString.length() - 1 ) { // Anfang
                return theName.startsWith( patternString.substring( 0, patternString.length() - 1 ) );
            }
            String prefix = patternString.substring( 0, thePosition );
            String suffix = patternString.substring( thePosition + 1 );
            // The suffix is searched from prefix.length() so prefix and suffix cannot overlap:
            // "ab*bc" does not match "abc".
            return theName.startsWith( prefix ) && theName.indexOf( suffix, prefix.length() ) > -1 && theName.endsWith( suffix );
        }
        // Without a wildcard the name must match exactly, case included.
        return patternString.equals( theName );
    }

    /**
     * Determine the Content Type of a Mail part (RFC 2822).<br/>
     * HINT: Some mailers put the 'boundary' entry used for splitting the mail without
     * content type into the 'content type' header.<br/>
     * So we check for header array with the key 'Content-Type' also.
     *
     * @param part the message part
     * @return the type of message
     */
    public static String getContentType(Part part) {
        try {
            String partContentType = part.getContentType();
            // A null content type becomes "" so the startsWith checks below cannot fail.
            partContentType = partContentType != null ? partContentType.toLowerCase() : "";

            // check for header boundaries
            String[] contentType = part.getHeader("Content-Type");
            if (contentType != null && contentType.length > 0) {
                String typeFromHeader = contentType[0];

                // The header value replaces the part type only when the part claims text/plain.
                if (partContentType.startsWith("text/plain")
                        && typeFromHeader.startsWith("text/html")) { // uff, the part content type is set to 'text/plain' only
                    partContentType = typeFromHeader.toLowerCase(); // this is the real content type! (Refer the previous check,
                                                                    // html is 'superior').
                } else if (partContentType.startsWith("text/plain") && typeFromHeader.startsWith("multipart/")
                        && typeFromHeader.indexOf(BOUNDARY) > -1) { // uff, got an old content type and TRICKY: the boundarys are
                                                                    // stored in the Content-Type header.
                    partContentType = typeFromHeader;
                }
            }
            return partContentType;
        } catch (Exception ex) { // NOSONAR
            HDLogger.error(ex);
            // Any failure yields "", so the part is then treated as an ordinary single part.
            return "";
        }
    }

    /**
     * Normally only the server gets this objects.<br/>
     *
     * @param part the mail part
     * @param list to resolve
     * @param alternativePart flag
     * @throws Exception on error
     */
    public static void fetchParts( Part part, ArrayList<PartHandler> list, boolean alternativePart ) throws Exception {
        // Mails von web.de werden nur als "text/plain" mit "multipart/.." im Content dargestellt.
        if( part.isMimeType( "multipart/*" ) ) {
            Multipart mp = (Multipart)part.getContent();
            // The alternative flag passed to children reflects only their direct parent multipart.
            boolean isAlternativePart = part.isMimeType( "multipart/alternative" );
            for( int i = 0; i < mp.getCount(); i++ ) {
                fetchParts( mp.getBodyPart( i ), list, isAlternativePart );
            }
        } else {
            String contentType = getContentType(part);

            //This is needed for Mails, which are wrong (e.g. from web.de)
            if (contentType.startsWith("multipart/")) {// oh, this part contains multiple parts...
                // split mail into separated parts
                fixWebDeProblem(part, list, contentType);
            } else {
                list.add( new PartHandler( part, alternativePart ) );
            }
        }
    }

    /**
     * Mails die als "text/plain" mit "multipart/.." im Content dargestellt werden. Verursacht durch Anbieter web.de
     *
     * @param messagePart Ein altes gepustetes Part Object
     * @param list zu fuellende Liste
     * @param cotentTypeString "multipart/.."
     * @throws Exception wirft sie alles weiter
     */
    public static void fixWebDeProblem( Part messagePart, ArrayList<PartHandler> list, String cotentTypeString ) throws Exception {
        String contentTyp = messagePart.getContentType();
        contentTyp = contentTyp != null ? contentTyp.toLowerCase() : "";

        // Requires a "boundary=" parameter and a declared text/plain type; otherwise
        // IllegalArgumentException is thrown.
        if( cotentTypeString.indexOf( BOUNDARY ) != -1 && contentTyp.startsWith( "text/plain" ) ) {
            String theMessage = messagePart.getContent().toString();
            splitMultipart( list, theMessage, cotentTypeString );
        } else {
            throw new IllegalArgumentException( "no boundarys" );
        }
    }

    /**
     * Splits the message at the boundary into parts
     *
     * @param list to resolve
     * @param theMessage content
     * @param cotentTypeString boundarys
     * @throws Exception on error, the mail is unreadble
     */
    private static void splitMultipart( ArrayList<PartHandler> list, String theMessage, String cotentTypeString )
                                                                                                      throws Exception {
        // Takes the value after "boundary=" up to the next ';' without surrounding quotes, e.g.
        // "multipart/mixed; boundary=\"XYZ\"; x=y" gives "XYZ".
        String bundary = cotentTypeString.substring( cotentTypeString.indexOf( BOUNDARY ) + BOUNDARY.length() );
        int paramEnd = bundary.indexOf( ';' );
        if( paramEnd > -1 ) {
            bundary = bundary.substring( 0, paramEnd );
        }
        bundary = bundary.trim();
        if( bundary.length() > 1 && bundary.startsWith( "\"" ) && bundary.endsWith( "\"" ) ) {
            bundary = bundary.substring( 1, bundary.length() - 1 );
        }
        int start = theMessage.indexOf( bundary );
        int end = theMessage.indexOf( bundary, start + bundary.length() );
        // Each text between two consecutive boundary occurrences becomes one part; text before the
        // first and after the last occurrence is dropped.
        for( ; end > -1; end = theMessage.indexOf( bundary, start + bundary.length() ) ) {
            // Es muss noch geschaut werden wo der tatsaechliche Inhalt anfaengt
            int cutStart = start + bundary.length();
            int cutEnd = end - 1;
            // Skips the CR/LF and other control characters that follow the boundary.
            while( theMessage.charAt( cutStart ) < 32 ) {
                cutStart++; // ignore leading chars < 0x20
            }
            // ignore Trenner "--" am Ende
            while( theMessage.charAt( cutEnd ) < 32 || theMessage.charAt( cutEnd ) == '-' ) {
                cutEnd--;
            }
            createPart( theMessage.substring( cutStart, cutEnd + 1 ), list );
            // The current boundary occurrence starts the next segment.
            start = end;
        }
    }

    /**
     * Splittet den Inhalt wieder in kleine Parts. Auch wenn ein Part weitere Boundarys besitzt
     *
     * @param content the mail content
     * @param list the found ports
     * @throws Exception the mail is unreadable
     */
    private static void createPart( String content, ArrayList<PartHandler> list ) throws Exception {
        // The header ends at the first blank line; a segment without one is skipped.
        int endOfHeader = content.indexOf( HEADER_END );
        if( endOfHeader > -1 ) {
            // Keeps one CRLF so the last header line stays terminated; the content begins after
            // all four separator characters.
            String header = content.substring( 0, endOfHeader + 2 ); // Es fehlt noch ein Enter
            String partContent = content.substring( endOfHeader + 4 );
            PartContent newPart = new PartContent( header );
            if( newPart.getContentType().indexOf( "multipart/" ) > -1 ) {
                // Nested multipart segments are split again through the same routine.
                splitMultipart( list, partContent, newPart.getContentType() );
            } else {
                newPart.setContent( partContent, null );
                list.add( new PartHandler( newPart, false ) );
            }
        }
    }

    /**
     * Extracts the charset value from a meta string
     *
     * @param meta Enthaelt Textstring
     * @param charsetIndex Wo steht es
     * @return the charset
     */
    public static String extractCharset( String meta, int charsetIndex ) {
        // Quotes become spaces so that a quoted value ends at a space. Example: "text/html;
        // charset=\"UTF-8\"" with charsetIndex 11 yields "UTF-8".
        meta = meta.replace( '"', ' ' );
        // charsetIndex points at "charset=" (8 characters); searching from +10 skips a space left
        // by an opening quote right after '='.
        int end = meta.indexOf( ' ', charsetIndex + 10 );
        if( end > -1 ) {
            return meta.substring( charsetIndex + 8, end ).trim();
        }
        return meta.substring( charsetIndex + 8 ).trim();
    }

    /**
     * Liefert einen Dateinamen, der unter den vorhandenen Anhängen noch nicht vorkommt (ohne Beachtung der
     * Gross-/Kleinschreibung). Falls noetig wird eine Nummer in Klammern angehaengt.
     *
     * @param name aktuelle FileName ohne Ext
     * @param ext Endung
     * @param atts vorhandende Anhänge
     * @return das Kompromiss string
     */
    public static String getFileName( String name, String ext, Vector<AttachedFile> atts ) {
        // Only the name is normalised; the extension is used as passed.
        name = normalisiertenFileName( name );
        String nameTest = name + ext;
        if( !fileNameExists( nameTest, atts ) ) {
            return nameTest;
        }
        // falls die Datei existiert, schau nach, ob der generierte Name schon vorhanden ist
        for( int n = 1; n < 100; n++ ) {
            nameTest = name + '(' + n + ')' + ext;
            if( !fileNameExists( nameTest, atts ) ) {
                return nameTest;
            }
        }
        return nameTest;
    }

    /**
     * Schau mal nach ob Name schon da ist
     *
     * @param name the file name including file extension
     * @param anlagen the attached files to test
     * @return true if an attached file with this name (ignoring case) exists
     */
    private static boolean fileNameExists( String name, Vector<AttachedFile> anlagen ) {
        for( int i = 0; i < anlagen.size(); i++ ) {
            AttachedFile anl = anlagen.elementAt( i );
            // Every entry must have a non-null file name; the comparison ignores case.
            if( anl.getFileName().equalsIgnoreCase( name ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the name usable for the filesystem (replaces some kind of characters)
     *
     * @param name fileName or path to file
     * @return converted name
     */
    public static String normalisiertenFileName( String name ) {
        // Only the listed sequences and characters are replaced, so a path becomes one name:
        // "a/b?.txt" becomes "a_b_.txt".
        name = name.replace( "%20", "_" ); // manchmal wird ein _ als %20 gespeichert
        name = name.replace( "=20", "_" ); // manchmal wird ein _ als =20 gespeichert
        name = name.replace( '?', '_' ); // "?" is invalid for operating system
        name = name.replace( '*', '_' ); // In MS-Dos n*.txt is valid to filter files
        name = name.replace( '/', '_' ); // "/" is valid in filename but not in aagaile files
        name = name.replace( '\\', '_' ); // "\" is valid in filename but not in aagaile files
        name = name.replace( ':', '_' ); // ":" is invalid for operating system
        name = name.replace( '"', '_' ); // '"' is invalid for operating system

        return name;
    }

}
