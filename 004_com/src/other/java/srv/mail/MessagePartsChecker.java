/*
 * Turns the parsed parts of an incoming mail into saved attachment files, one body text and a mail
 * type code. checkParts is the entry point. It lets each PartHandler check itself against its
 * predecessor, writes every part to a file and appends it to the shared allFiles vector. It then
 * decodes the chosen text body part and hands it to checkMessageContent. That method shrinks or
 * converts large HTML, and splits plain text that is itself a MIME multipart or carries uuencoded
 * blocks, adding every extracted file to the same vector. The body comes back through the
 * one-element content array, and the id, type and attachment error come back in a
 * CheckPartsResult.
 */
package srv.mail;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.helpdesk.core.utils.MailAttachmentUtilities;
import com.inet.helpdesk.core.utils.MailEncodingUtilities;
import com.inet.helpdesk.core.utils.PartContent;
import com.inet.helpdesk.core.utils.PartHandler;
import com.inet.html.css.HTML;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Vector;

/**
 * Holds collaborators and size limits that stay fixed per instance; nothing else is kept between
 * calls, so results travel only through parameters and CheckPartsResult.
 */
class MessagePartsChecker
{
    /**
     * Mail type codes returned by checkParts; ERROR_MAIL marks a mail stopped by a .pif or .scr
     * part, and checkMessageContent may turn HTML_MAIL into TEXT_MAIL.
     */
    private static final int ERROR_MAIL = -1;
    private static final int TEXT_MAIL = 0;
    private static final int HTML_MAIL = 1;

    /**
     * Folder name under the attachment directory that the acknowledge text points to for failed
     * attachments.
     */
    private static final String ERROR_MAILS = "HD_Error_Messages"; //T.untranslated("HD_Error_Messages")

    private static final String LEER_STRING = "";

    /**
     * Plain text bodies longer than five quarters of this value are cut to this many characters.
     */
    private final int critical_plaintext_size;

    /**
     * HTML bodies longer than this are saved as a file and replaced by their text form; HTML
     * shorter than four times this value is compacted first.
     */
    private final int critical_html_size;

    /**
     * Supplies the localized "AttachmentSee" text placed before the reference to a saved HTML
     * body.
     */
    private ListResourceBundle emailsLangRess;

    /**
     * Passed unchanged to HtmlConverter.getCompactHtmlText when HTML is compacted.
     */
    private Map<HTML.Tag, Boolean> ignoreMap;

    private MailFileMethods mailFileMethods;

    public MessagePartsChecker( MailFileMethods mailFileMethods, ListResourceBundle emailsLangRess, Map<HTML.Tag, Boolean> ignoreMap, int critical_plaintext_size,
                                int critical_html_size )
    {
        this.mailFileMethods = mailFileMethods;
        this.emailsLangRess = emailsLangRess;
        this.ignoreMap = ignoreMap;
        this.critical_plaintext_size = critical_plaintext_size;
        this.critical_html_size = critical_html_size;
    }

    /**
     * What checkParts yields besides the body text: the possibly updated id, the mail type code,
     * the first attachment error message or null, and whether any attachment failed to be written.
     */
    class CheckPartsResult
    {
        private String possibleId;

        private int mailType;

        private String acknowledge;

        private boolean errorInAttachment;

        CheckPartsResult( String possibleId, int mailType, String acknowledge, boolean errorInAttachment )
        {
            this.possibleId = possibleId;
            this.mailType = mailType;
            this.acknowledge = acknowledge;
            this.errorInAttachment = errorInAttachment;
        }

        String getPossibleId()
        {
            return possibleId;
        }

        int getMailType()
        {
            return mailType;
        }

        String getAcknowledge()
        {
            return acknowledge;
        }

        boolean isErrorInAttachment()
        {
            return errorInAttachment;
        }
    }

    /**
     * content needs at least one element; content[0] is set only when a text body part exists,
     * otherwise it stays untouched. allFiles is read to keep new file names unique and is appended
     * to. possibleId is replaced by the file name of an embedded message part or by what
     * writePartToFile returns.
     */
    CheckPartsResult checkParts( ArrayList<PartHandler> partList, String[] content, Vector<AttachedFile> allFiles, boolean imapProtokoll, String possibleId,
                                 String firstId )
        throws Exception
    {
        int mailType = TEXT_MAIL;
        boolean errorInAttachment = false;
        String acknowledge = null;
        for( int i = 0; i < partList.size(); i++ )
        {
            // Each part checks itself with the list and the index of its predecessor, -1 for the
            // first, before the text body part is picked.
            partList.get( i ).checkPart( partList, i - 1 );
        }
        PartHandler textPart = PartHandler.getTextBodyPart( partList );
        for( int i = 0; i < partList.size(); i++ )
        {
            PartHandler part = partList.get( i );
            AttachedFile anlage = new AttachedFile( null );
            anlage.setLocation( part.getContentLocation() );
            anlage.setContentID( part.getContentID() );

            String end = part.getFileExtention();
            String fileN = part.getFileName();
            // A .pif or .scr extension stops at once with ERROR_MAIL; files already written for
            // earlier parts stay in allFiles and no body is decoded.
            if( ".pif".equalsIgnoreCase( end ) || ".scr".equalsIgnoreCase( end ) )
            {
                return new CheckPartsResult( possibleId, ERROR_MAIL, acknowledge, errorInAttachment );
            }
            // Derives a name not yet used in allFiles from the part's name and extension before
            // the target file is resolved.
            anlage.setFileName( MailAttachmentUtilities.getFileName( fileN, end, allFiles ) );
            anlage.setFile( mailFileMethods.getFile( anlage.getFileName() ) );

            // An attached message whose file name is not "Message" supplies that name as the
            // possible id.
            if( part.isMessage() && !"Message".equals( fileN ) )
            {
                possibleId = fileN;
            }

            // Three ways to store the part: prepared content with its own transfer encoding, an
            // already available string, or the raw part through writePartToFile; only the last one
            // reports failure.
            if( part.getPart() instanceof PartContent )
            {
                PartContent innerPart = (PartContent) part.getPart();
                mailFileMethods.writeToFile( anlage.getFile(), innerPart.getContent().toString(), innerPart.getTransferEncoding() );
                allFiles.addElement( anlage );
            }
            else if( part.getPartContentString() != null )
            {
                mailFileMethods.writeToFile( anlage.getFile(), part.getPartContentString().getBytes() );
                allFiles.addElement( anlage );
            }
            else
            {
                MailFileMethods.WritePartToFileResult result = mailFileMethods.writePartToFile( anlage.getFile(), part.getPart(), part.isMessage(), possibleId, firstId );
                possibleId = result.getPossibleId();

                if( result.isSuccess() )
                {
                    allFiles.addElement( anlage );
                    anlage.setDeliveryStatusPart( part.isDeliveryStatusPart() );
                }
                else
                {
                    // Only the first failed attachment is named in the acknowledge text; later
                    // failures just set errorInAttachment. Over IMAP the hint names the error
                    // folder, otherwise the folder's path under the attachment directory.
                    if( acknowledge == null )
                    {
                        acknowledge = "Attachment " + fileN; //T.untranslated("Attachment")
                        if( imapProtokoll )
                        {
                            acknowledge += "! Check: HD Error Messages";
                        }
                        else
                        {
                            acknowledge += "! Check: " + AppDataLocation.getAttachmentDirectory().resolve( ERROR_MAILS ).getPath();
                        }
                    }
                    errorInAttachment = true;
                }
            }
        }

        if( textPart != null )
        {
            mailType = textPart.isHtmlPart() ? HTML_MAIL : TEXT_MAIL;
            String gmailInternalBounceInfo = textPart.getPartHeader( "X-Failed-Recipients" );
            if( gmailInternalBounceInfo != null && gmailInternalBounceInfo.length() > 0 )
            {
                // A non-empty X-Failed-Recipients header on the body part marks the mail as a
                // bounce by adding the shared dummy entry to allFiles.
                allFiles.add( AttachedFile.GMAIL_RFC_BOUNCE_DUMMY );
            }

            try
            {
                String theMessage = textPart.getContentAsString();

                /*
                 * Re-decode quoted-printable HTML if the charset declared in the HTML differs from the charset
                 * of the part.
                 */
                if( mailType == HTML_MAIL && "quoted-printable".equalsIgnoreCase( textPart.getPartHeader( "content-transfer-encoding" ) ) ) //T.untranslated("content-transfer-encoding")
                {
                    String innerEncoding = getEncoding( theMessage );
                    String mainEncoding = textPart.getCharset();
                    // An empty charset on either side, or an HTML charset of "unicode", leaves the
                    // text as it is.
                    if( !"unicode".equalsIgnoreCase( innerEncoding ) && innerEncoding.length() > 0 && mainEncoding.length() > 0 &&
                        !innerEncoding.equalsIgnoreCase( mainEncoding ) )
                    {
                        try
                        {
                            // ISO-8859-1 turns each character up to U+00FF back into one byte of
                            // the same value, and these bytes are decoded again with the charset
                            // named in the HTML; on failure the error is logged and the first
                            // decoding is kept.
                            theMessage = new String( theMessage.getBytes( StandardCharsets.ISO_8859_1 ), innerEncoding.toUpperCase() );
                        }
                        catch( Exception ex )
                        {
                            HDLogger.debug( "Encoding " + innerEncoding ); //T.untranslated("Encoding")
                            HDLogger.error( ex );
                        }
                    }
                }
                // The body goes in and out through content[0], because checkMessageContent may
                // shorten or convert it and returns the possibly changed mail type.
                content[0] = theMessage;
                mailType = checkMessageContent( content, mailType, allFiles );
            }
            catch( UnsupportedEncodingException ex )
            {
                HDLogger.error( ex );
                // Only a content type containing lower-case "utf-7" gets this fallback: the raw
                // part is written to memory, decoded as UTF-7 and cleared of uuencoded blocks,
                // without the size handling of checkMessageContent; any other unsupported charset
                // is rethrown.
                String ct = textPart.getContentTyp();
                if( ct.indexOf( "utf-7" ) > -1 ) //T.untranslated("utf-7")
                {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    textPart.getPart().writeTo( bao );
                    content[0] = MailEncodingUtilities.decodeUTF7( bao.toByteArray(), mailType == HTML_MAIL );
                    content[0] = removeAttachmentsFromMailbody( content[0], mailType, allFiles );
                }
                else
                {
                    throw ex;
                }
            }
        }

        return new CheckPartsResult( possibleId, mailType, acknowledge, errorInAttachment );
    }

    /**
     * Extracts uuencoded attachments from the message body and handles 0 characters in the content.
     *
     * @param message message to be cleared
     * @param textTyp int definiton of type of mail
     * @param allFiles valid attachments
     * @return cleared message
     */
    private String removeAttachmentsFromMailbody( String message, int textTyp, Vector<AttachedFile> allFiles )
    {
        // Skipping 14 characters passes the two line breaks, "begin 6" and three more, so for a
        // header like "begin 644 name" the substring starts at the file name. The body is cut
        // before the block only if the first block was extracted.
        int pos = message.indexOf( "\r\n\r\nbegin 6" ); //T.untranslated("\r\n\r\nbegin 6")
        if( pos > -1 && getAttachments( message.substring( pos + 14 ), allFiles ) )
        {
            message = message.substring( 0, pos );
        }
        // In a text mail everything up to and including the first NUL character is dropped; an
        // HTML mail keeps it and only logs the position.
        if( ( pos = message.indexOf( (char) 0 ) ) > -1 )
        {
            HDLogger.debug( "Conntent has 0 character at Position: " + pos ); //T.untranslated("Conntent has 0 character at Position:")
            if( textTyp == TEXT_MAIL )
            {
                message = message.substring( pos + 1 );
            }
        }
        return message;
    }

    /**
     * Writes one uuencoded block, and recursively each later one, to a new file in allFiles. cont
     * starts with the file name line; the data runs from after that line's line break to one
     * character before the "\r\nend\r\n" line. Returns false without writing when no end line
     * exists.
     */
    private boolean getAttachments( String cont, Vector<AttachedFile> allFiles )
    {
        int startpos = cont.indexOf( '\r' ) + 2;
        int endpos = cont.indexOf( "\r\nend\r\n" ) - 1; //T.untranslated("\r\nend\r\n")
        if( endpos < 0 )
        {
            HDLogger.debug( "Fehler bei Attachment!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" ); //T.untranslated("Fehler bei Attachment!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
            return false;
        }
        String fileName = cont.substring( 0, startpos - 2 );

        // Splits at the first dot, so "a.b.txt" gives "a" and ".b.txt"; without a dot the
        // extension is .txt and an empty name becomes "Content".
        int dot = fileName.indexOf( '.' );
        String fn, ext;
        if( dot > -1 )
        {
            fn = fileName.substring( 0, dot );
            ext = fileName.substring( dot );
        }
        else
        {
            fn = ( fileName.length() > 0 ) ? fileName : "Content"; //T.untranslated("Content")
            ext = ".txt"; //T.untranslated(".txt")
        }

        fileName = MailAttachmentUtilities.getFileName( fn, ext, allFiles );

        AttachedFile anl = new AttachedFile( fileName );
        anl.setFile( mailFileMethods.getFile( anl.getFileName() ) );
        mailFileMethods.writeToFile( anl.getFile(), decode( cont.substring( startpos, endpos ).getBytes() ) );
        allFiles.addElement( anl );

        // Looks for another block after the current data; its 12 skipped characters again assume a
        // "begin 644 " style header. The recursive result is ignored, so this call returns true
        // even if a later block has no end line.
        if( ( startpos = cont.indexOf( "\r\nbegin 6", endpos ) ) > 0 ) //T.untranslated("\r\nbegin 6")
        {
            getAttachments( cont.substring( startpos + 12 ), allFiles );
        }
        return true;
    }

    /**
     * Scans tags up to "</head>" or "<body>" and returns the charset from the first tag whose text
     * contains lower-case "charset=", for example a meta tag with "text/html;
     * charset=windows-1252". Returns an empty string when none is found first or content is null.
     * Each '<' restarts the tag text.
     */
    private static String getEncoding( String content )
    {
        if( content != null )
        {
            int start = 0;
            for( int i = 1; i < content.length(); i++ )
            {
                if( content.charAt( i ) == '<' )
                {
                    start = i;
                }
                else if( content.charAt( i ) == '>' )
                {
                    String meta = content.substring( start + 1, i );
                    if( meta.equalsIgnoreCase( "/head" ) || meta.equalsIgnoreCase( "body" ) ) //T.untranslated("/head") T.untranslated("body")
                    {
                        return LEER_STRING;
                    }
                    int charsetIndex;
                    if( ( charsetIndex = meta.indexOf( "charset=" ) ) > -1 ) //T.untranslated("charset=")
                    {
                        return MailAttachmentUtilities.extractCharset( meta, charsetIndex );
                    }
                }
            }
        }
        return LEER_STRING;
    }

    /**
     * Returns the final mail type and writes the finished body back to messageData[0].
     */
    private int checkMessageContent( final String[] messageData, int textTyp, Vector<AttachedFile> allFiles )
    {
        String message = messageData[0];
        // HTML of four times the limit or more skips compacting and goes straight to the
        // file-and-text path below.
        if( textTyp == HTML_MAIL && message.length() < this.critical_html_size * 4 )
        {
            message = HtmlConverter.getCompactHtmlText( message, null, ignoreMap );
        }

        String messageToAdd = LEER_STRING;
        if( textTyp == HTML_MAIL && message.length() > this.critical_html_size )
        {
            // The full HTML is saved as a file named after "all" with extension .html, and the
            // localized note plus what writeToFile returns is added after the shortened text, so
            // the note itself is never cut.
            messageToAdd = "...\n" + emailsLangRess.getString( "AttachmentSee" ) + mailFileMethods.writeToFile( "all", ".html", message, allFiles, true ); //T.untranslated("all")
            // T.untranslated(".html")
            message = HtmlConverter.html2text( message );
            // Text is cut only when it exceeds five quarters of the limit: with a limit of 1000, a
            // text of 1250 characters stays whole and one of 1251 is cut to 1000.
            if( message.length() > ( this.critical_plaintext_size * 5 ) / 4 )
            {
                message = message.substring( 0, this.critical_plaintext_size );
            }
            textTyp = TEXT_MAIL;
        }
        else if( textTyp != HTML_MAIL )
        {
            /*
             * Plain text that looks like a multipart message is split into parts: attachments are written to
             * files and the first remaining part is kept as message.
             */
            message = preparePartString( message );
            // A boundary counts only if the whole trimmed text starts with it and ends with it
            // plus "--".
            String boundary = testForBoundaries( message );
            if( boundary != null )
            {
                ArrayList<String> stringParts = new ArrayList<>();
                ArrayList<String> stringPartHeaders = new ArrayList<>();
                splitMessage( message, boundary, stringParts, stringPartHeaders );
                // Walks backwards so that replacing a multipart/related part by its sub-parts,
                // which splitMessage appends at the end of both lists, does not shift the indexes
                // still to visit; the appended sub-parts are not scanned again here.
                for( int i = stringPartHeaders.size() - 1; i > -1; i-- )
                {
                    String h = stringPartHeaders.get( i );
                    String header = h.toLowerCase();
                    if( header.indexOf( "content-type: multipart/related;" ) > -1 ) //T.untranslated("content-type:
                        // multipart/related;")
                    {
                        // Positions found in the lower-case copy are used on the original header h
                        // so the boundary keeps its case; bound + 10 is the first character after
                        // boundary=" and the closing quote is searched from one character later.
                        int bound = header.indexOf( "boundary=\"" ); //T.untranslated("boundary=\"")
                        int boundEnd = header.indexOf( '"', bound + 11 );
                        if( bound > -1 && boundEnd > -1 )
                        {
                            boundary = "--" + h.substring( bound + 10, header.indexOf( '"', boundEnd ) ); //T.untranslated("--")
                            String multi = stringParts.get( i );
                            stringParts.remove( i );
                            stringPartHeaders.remove( i );
                            splitMessage( multi, boundary, stringParts, stringPartHeaders );
                        }
                    }
                }
                // Each part whose header names a file becomes an attachment and is removed from
                // both lists; going backwards keeps the remaining indexes valid.
                for( int i = stringPartHeaders.size() - 1; i > -1; i-- )
                {
                    String h = stringPartHeaders.get( i );
                    String header = h.toLowerCase();
                    int filnamePos = header.indexOf( "filename=\"" ); //T.untranslated("filename=\"")
                    if( filnamePos > -1 )
                    {
                        // Reads the quoted file name; the first dot then splits base name and
                        // extension as in getAttachments.
                        String name = h.substring( filnamePos + 10, header.indexOf( '"', filnamePos + 10 ) );

                        int dot = name.indexOf( '.' );
                        String fn, ext;
                        if( dot > -1 )
                        {
                            fn = name.substring( 0, dot );
                            ext = name.substring( dot );
                        }
                        else
                        {
                            fn = ( name.length() > 0 ) ? name : "Content"; //T.untranslated("Content")
                            ext = ".txt"; //T.untranslated(".txt")
                        }
                        String encoding = null;
                        int index = header.indexOf( "content-transfer-encoding:" ); //T.untranslated("content-transfer-encoding:")
                        if( index > -1 )
                        {
                            // Skips the 26 characters of "content-transfer-encoding:" and one
                            // more, then reads to the end of that header line or of the whole
                            // header.
                            int end = header.indexOf( "\r\n", index + 27 );
                            encoding = header.substring( index + 27, end > -1 ? end : header.length() );
                        }

                        AttachedFile anlage = new AttachedFile( MailAttachmentUtilities.getFileName( fn, ext, allFiles ) );
                        anlage.setFile( mailFileMethods.getFile( anlage.getFileName() ) );
                        mailFileMethods.writeToFile( anlage.getFile(), stringParts.get( i ), encoding );
                        allFiles.addElement( anlage );
                        stringParts.remove( i );
                        stringPartHeaders.remove( i );
                    }
                }
                // The first part left is taken as the body; only quoted-printable soft line breaks
                // and the codes for '=' and '_' are undone here.
                message = stringParts.get( 0 ).replaceAll( "=\r\n", "" ); //T.untranslated("=\r\n")
                // T.untranslated("")
                // T.untranslated("=\r\n")
                message = message.replaceAll( "=3D", "=" ); //T.untranslated("=3D")
                // T.untranslated("=")
                message = message.replaceAll( "=5F", "_" ); //T.untranslated("=5F")
                // T.untranslated("_")
                if( message.startsWith( "<html>" ) ) //T.untranslated("<html>")
                {
                    // A body starting with "<html>" becomes an HTML mail but is not compacted,
                    // keeps any uuencoded blocks and is only cut by the plain text limit below.
                    textTyp = HTML_MAIL;
                }
                else
                {
                    message = removeAttachmentsFromMailbody( message, textTyp, allFiles );
                }
            }

            if( message.length() > ( this.critical_plaintext_size * 5 ) / 4 )
            {
                message = message.substring( 0, this.critical_plaintext_size );
            }
        }

        // The note about the saved HTML file exists only on the HTML path and is added after any
        // truncation.
        if( messageToAdd.length() > 0 )
        {
            message += messageToAdd;
        }

        messageData[0] = message;

        return textTyp;
    }

    /**
     * Trims characters up to and including space from both ends, but only when the first or last
     * character is one; input made only of them becomes empty, and null or empty input is returned
     * unchanged.
     */
    private static String preparePartString( String in )
    {
        if( in != null && in.length() > 0 && ( ( in.charAt( 0 ) < '!' || in.charAt( in.length() - 1 ) < '!' ) ) )
        {
            int firstSign;
            int lastSign;
            for( firstSign = 0; firstSign < in.length() && in.charAt( firstSign ) <= ' '; firstSign++ )
            {
                // nothing
            }
            for( lastSign = in.length() - 1; lastSign > -1 && in.charAt( lastSign ) <= ' '; lastSign-- )
            {
                // nothing
            }
            if( firstSign > lastSign )
            {
                return LEER_STRING;
            }
            return in.substring( firstSign, lastSign + 1 );
        }
        return in;
    }

    /**
     * Returns the first line as boundary when the text starts with "--", ends with that line plus
     * "--", has its first line break after position 30 and an '=' in that first line; otherwise
     * null.
     */
    private static String testForBoundaries( final String in )
    {
        if( in != null && in.indexOf( "\r\n" ) > 30 && in.startsWith( "--" ) && in.endsWith( "--" ) ) //T.untranslated("\r\n")
        // T.untranslated("--")
        // T.untranslated("--")
        {
            String firstLine = in.substring( 0, in.indexOf( "\r\n" ) ); //T.untranslated("\r\n")
            if( in.endsWith( firstLine + "--" ) && firstLine.indexOf( "=" ) > -1 ) //T.untranslated("--")
                                                                                   // T.untranslated("=")
            {
                return firstLine;
            }
        }
        return null;
    }

    /**
     * Collects header and body of each part between boundary lines into the two lists in order.
     * Each start skips the boundary, one more character and then all characters below '!'; each
     * end steps back over such characters. The closing line ends the last part because it begins
     * with the boundary.
     */
    private static void splitMessage( final String in, final String boundary, final ArrayList<String> parts, final ArrayList<String> headers )
    {
        int start = boundary.length() + 1;
        int end;
        while( ( end = in.indexOf( boundary, start ) ) > -1 )
        {
            while( in.charAt( start ) < '!' )
            {
                start++;
            }
            int stringEnd = end;
            while( in.charAt( stringEnd - 1 ) < '!' )
            {
                stringEnd--;
            }
            splitHeaders( in, start, stringEnd, parts, headers );
            start = end + boundary.length() + 1;
        }
    }

    /**
     * The header runs from start to the first blank line; the body starts after that blank line
     * and any further whitespace and ends at ende.
     */
    private static void splitHeaders( final String in, final int start, final int ende, final ArrayList<String> parts, final ArrayList<String> headers )
    {
        int posLeerZeile = in.indexOf( "\r\n\r\n", start ); //T.untranslated("\r\n\r\n")
        headers.add( in.substring( start, posLeerZeile ) );
        posLeerZeile += 4;
        while( in.charAt( posLeerZeile ) < '!' )
        {
            posLeerZeile++;
        }
        parts.add( in.substring( posLeerZeile, ende ) );
    }

    /**
     * Decodes uuencoded lines of 63 characters: a length character, 60 data characters and a line
     * break, giving 45 bytes. Each group of four characters yields three bytes of six bits each,
     * built from a character's low five bits and its inverted bit 32, so a backquote counts as
     * zero.
     */
    private static byte[] decode( byte[] src )
    {
        // Output length is 45 per full line plus the count from the last line's length character:
        // 'M' gives 13 + 32 = 45, '#' gives 3.
        int kor = ( ( src.length % 63 ) == 0 ) ? ( ( src.length / 63 ) * 45 ) : //last decoded Line fills the whole length
            ( ( src.length / 63 ) * 45 ) //all other Lines
            + ( src[63 * ( src.length / 63 )] & 31 ) + ( ( src[63 * ( src.length / 63 )] & 64 ) >> 1 );
        byte[] dest = new byte[kor];
        int i = 0, j = 1;
        while( j + 3 < src.length )
        {
            dest[i] = (byte) ( ( ( ~src[j] & 32 ) << 2 ) + ( ( src[j] & 31 ) << 2 ) + ( ( ~src[j + 1] & 32 ) >> 4 ) + ( ( src[j + 1] & 16 ) >> 4 ) );
            // The last group may carry only one or two bytes, so writes beyond the counted length
            // are skipped.
            if( ( i + 1 ) < dest.length )
            {
                dest[i + 1] = (byte) ( ( ( src[j + 1] & 15 ) << 4 ) + ( ( ~src[j + 2] & 32 ) >> 2 ) + ( ( src[j + 2] & 28 ) >> 2 ) );
            }
            if( ( i + 2 ) < dest.length )
            {
                dest[i + 2] = (byte) ( ( ( src[j + 2] & 3 ) << 6 ) + ( ~src[j + 3] & 32 ) + ( src[j + 3] & 31 ) );
            }
            i += 3;
            j += 4;
            // After 15 groups j reaches 61, the line break; adding 3 skips it and the next length
            // character, landing on 64, the first data character of the next line.
            if( ( j + 2 ) % 63 == 0 )
            {
                j += 3;
            }
        }
        return dest;
    }
}
