package srv.mail;

import com.inet.classloader.I18nMessages;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdderImpl;
import com.inet.html.css.HTML;
import com.inet.id.GUID;
import com.inet.mail.api.AttachedFile;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.mail.api.MailEncodingUtilities;
import com.inet.mail.api.PartContent;
import com.inet.mail.api.PartHandler;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class checks the parts of an mail message for invalid parts, expands mail header encodings and converts HTML2TEXT if the HTML
 *  page is too long.
 *  This class is the using class for CheckPartsResult class
 *
 */
public class MessagePartsChecker {
    //types of invalid mail
    private static final int ERROR_MAIL  = -1;

    //types of valid textmail
    private static final int HTML_MAIL = 1;
    private static final int TEXT_MAIL = 0;

    //helper strings and objects
    private static final String	LEER_STRING =	"";

    //maximum length values
    private final int critical_plaintext_size;
    private final int critical_html_size;

    //I18n messages
    private I18nMessages emailsLangRess;

    //Map for HTML Ignore tags
    private Map<HTML.Tag, Boolean> ignoreMap;

    //FileMethods
    private MailFileMethods mailFileMethods;

    /**
     * Constructor
     * @param mailFileMethods a Method Object collection for File methods
     * @param emailsLangRess I18n Messages
     * @param ignoreMap the Html Ignore Tags Map
     * @param critical_plaintext_size the maximum text length
     * @param critical_html_size the maximum html length
     */
    public MessagePartsChecker(MailFileMethods mailFileMethods, I18nMessages emailsLangRess, Map<HTML.Tag, Boolean> ignoreMap, int critical_plaintext_size, int critical_html_size) {
        this.mailFileMethods = mailFileMethods;
        this.emailsLangRess = emailsLangRess;
        this.ignoreMap = ignoreMap;
        this.critical_plaintext_size = critical_plaintext_size;
        this.critical_html_size = critical_html_size;
    }

    /**
     * This innner class is a value object for the information gathered when checking the message part
     *
     */
    public class CheckPartsResult{
        private String possibleId;
        private int mailType;
        private String acknowledge;
        private boolean errorInAttachment;

        CheckPartsResult(String possibleId, int mailType, String acknowledge, boolean errorInAttachment) {
            this.possibleId = possibleId;
            this.mailType = mailType;
            this.acknowledge = acknowledge;
            this.errorInAttachment = errorInAttachment;
        }

        public String getPossibleId() {
            return possibleId;
        }

        public int getMailType() {
            return mailType;
        }

        public String getAcknowledge() {
            return acknowledge;
        }

        public boolean isErrorInAttachment() {
            return errorInAttachment;
        }
    }

    /**
     *
     * @param list the list of content message parts
     * @param content the hd mail content string would be wrote to this
     * @param allFiles the Liste of AttachedFiles would be wrote to this
     * @param imapProtokoll indicates if the mail comes from an IMAP store
     * @param firstId the first id, passed on when writing message parts to files
     * @return a  CheckPartsResult object
     * @throws Exception if a part can not be read or written
     */
    public CheckPartsResult checkParts(ArrayList<PartHandler> list, String[] content,List<AttachedFile> allFiles, boolean imapProtokoll,  String firstId) throws Exception {
        // On a .pif or .scr part the result carries ERROR_MAIL and scanning stops; files already
        // written and added to allFiles stay there. Without a text body part, content[0] is left
        // untouched and the type stays TEXT_MAIL.
        int textTyp=TEXT_MAIL;
        boolean errorInAttachment = false;
        String acknowledge =null;
        String possibleId = null;

        // Then check parts for invalid contents and expand
        // maybe mime header.
        for ( int i = 0; i < list.size(); i++ ) {
            PartHandler ida = list.get( i );
            // Each part is handed the whole list and the index of its predecessor, so the first
            // part gets -1.
            ida.checkPart(list,i-1);
        }

        PartHandler textPart = PartHandler.getTextBodyPart( list );
        // Write parts to disk
        for(PartHandler part : list) {
            // An exe file can not be an regular mail
            String end = part.getFileExtention();
            String fileN = part.getFileName();
            if(".pif".equalsIgnoreCase(end) || ".scr".equalsIgnoreCase(end)) {
                return new CheckPartsResult(possibleId,ERROR_MAIL,acknowledge,errorInAttachment);
            }
            //create AttachedFile
            AttachedFile anlage = new AttachedFile(MailAttachmentUtilities.getFileName( fileN, end , allFiles));
            //set location as a pointer for the RFC
            anlage.setLocation( part.getContentLocation() );
            //same for the contentIDs
            anlage.setContentID( part.getContentID() );
            //add a file pointer.
            anlage.setFile(mailFileMethods.getFile(anlage.getFileName()));
            // A message part's file name becomes the candidate id unless it is the plain name
            // "Message"; the external write below may replace it again.
            if ( part.isMessage() && ! "Message".equals( fileN ) ) {
                possibleId = fileN; // Nur Dateiname bei rfc822-Anhängen
            }
            //get the part and internal part content
            if(part.getPart() instanceof PartContent) {
                //if internaly a PartContent wrote every content with the given encoding to the new AttachedFile
               PartContent innerPart = (PartContent) part.getPart();
               mailFileMethods.writeToFile(anlage.getFile(),innerPart.getContent().toString(),innerPart.getTransferEncoding() );
               allFiles.add(anlage);
            } else if(part.getPartContentString() != null) {
                //if internaly just a string for the attachment wrot this to the new AttachedFile
                mailFileMethods.writeToFile(anlage.getFile(),part.getPartContentString().getBytes());
                allFiles.add(anlage);
                anlage.setDeliveryStatusPart( part.isDeliveryStatusPart());
            } else {
                //extern attachemnt praxis,write the File via MailFileMethods to the hard drive
                MailFileMethods.WritePartToFileResult result = mailFileMethods.writePartToFile( anlage.getFile(),part.getPart() ,part.isMessage() , possibleId , firstId);
                possibleId = result.getPossibleId();
                if(result.isSuccess()) {
                    allFiles.add( anlage); //erfolgreich
                    anlage.setDeliveryStatusPart( part.isDeliveryStatusPart());
                } else {
                    // Only the first failed attachment shapes the acknowledge text; later failures
                    // just keep errorInAttachment set.
                    if(acknowledge==null) {
                        acknowledge="Attachment "+fileN+"!"+" Check: ";
                        if(imapProtokoll) {
                            acknowledge=acknowledge+"HD Error Messages";
                        } else {
                            acknowledge=acknowledge+ AppDataLocation.getAttachmentDirectory().resolve("HD_Error_Messages").getPath();
                        }
                    }
                    errorInAttachment = true;
                } // not working
            }
        }
        if ( textPart != null ) { // Ein Remailer gibt manchmal keinen Textbody!
            textTyp = textPart.isHtmlPart() ? HTML_MAIL : TEXT_MAIL;
            //special Attachment for the GMAIL FIX
            String gmailInternalBounceInfo = textPart.getPartHeader("X-Failed-Recipients");
            // A non-empty X-Failed-Recipients header adds the bounce dummy entry to allFiles; an
            // empty header adds nothing.
            if(gmailInternalBounceInfo != null && gmailInternalBounceInfo.length() > 0) {
                allFiles.add(AttachedFile.GMAIL_RFC_BOUNCE_DUMMY);
            }
            try {
                //check the main content
                String theMessage= textPart.getContentAsString(); // Hier auf Exception testen
                // content[0] is set only after the body was read, so a failed read leaves it for
                // the fallback below.
                content[0] = theMessage; //pass the string when no exception otherwise fallback
                textTyp = checkMessageContent(content, textTyp, allFiles);
            }

                // Bei unbekanntem Zeichensatz
            catch (UnsupportedEncodingException ex) {
                HDLogger.error( ex );
                String ct = textPart.getContentTyp();
                // This check is case-sensitive; any other unsupported charset is rethrown to the
                // caller.
                if ( ct.indexOf( "utf-7" ) > - 1) { //Fallback for UTF-7 Content
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    textPart.getPart().writeTo( bao );
                    // The UTF-7 fallback skips checkMessageContent, so no size limits or HTML
                    // compaction apply here; only uuencoded blocks are stripped.
                    content[0] = MailEncodingUtilities.decodeUTF7(bao.toByteArray(),textTyp == HTML_MAIL);

                    content[0] = removeAttachmentsFromMailbody(content[0],textTyp, allFiles);
                } else {
                    throw ex;
                }
            }
        }

        return new CheckPartsResult(possibleId,textTyp,acknowledge,errorInAttachment);
    }

    /**
     * Removes uuencoded attachments from the main body part and writes them to files.
     * @param message the message Content
     * @param textTyp the content type
     * @param allFiles the list of the attached files
     * @return the Body Content withouth any File
     */
    private String removeAttachmentsFromMailbody(String message, int textTyp, List<AttachedFile> allFiles) {
        // The offset 14 skips "\r\n\r\nbegin 6" (11 chars) plus the 3 chars of a header like
        // "begin 644 ", so the substring starts at the file name. The body is cut only if a block
        // was really decoded.
        int pos = message.indexOf("\r\n"+"\r\n"+"begin 6");
        if(pos > -1 && getAttachments(message.substring(pos+14),allFiles)) {
            message = message.substring(0,pos);
        }
        // For plain text everything up to and including the first NUL is dropped; HTML keeps it
        // and only logs the position.
        if((pos = message.indexOf(0)) > -1) {
            HDLogger.debug("Conntent has 0 character at Position: "+pos);
            if(textTyp==TEXT_MAIL) {
                message = message.substring(pos+1);
            }
        }
        return message;
    }

    /**
     * Build an attachment File when uuencoded in the Main Body.
     *
     * @param cont the content
     * @param allFiles  the list of the attached files
     * @return true when a file is found
     */
    private boolean getAttachments(String cont, List<AttachedFile> allFiles) {
        // The file name runs up to the first CR; the encoded lines start after the CRLF.
        int startpos = cont.indexOf('\r') + 2;
        // The end stops one char before the CRLF that precedes "end", so the last char of the
        // final encoded line is left out.
        int endpos = cont.indexOf("\r\nend"+"\r\n") - 1;
        if(endpos < 0) {
            HDLogger.debug("Fehler bei Attachment!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            return false;
        }
        String fileName = cont.substring(0,startpos-2);
        String fn, ext;
        // The name splits at the first dot: "a.b.txt" gives "a" and ".b.txt". Without a dot ".txt"
        // is used, and an empty name becomes "Content".
        int dot = fileName.indexOf('.');
        if(dot > - 1) {
            fn = fileName.substring(0,dot);
            ext = fileName.substring(dot);
        } else {
            fn = fileName.length() >0 ? fileName : "Content";
            ext = ".txt";
        }
        fileName =MailAttachmentUtilities.getFileName(fn,ext,allFiles);
        AttachedFile anl = new AttachedFile(fileName);
        anl.setFile(mailFileMethods.getFile(anl.getFileName()));
        //write decoded content to mail folder
        mailFileMethods.writeToFile(
                        anl.getFile(),
                        decode(cont.substring(startpos,endpos).getBytes()));
        allFiles.add(anl);
        // Further blocks are decoded recursively; 12 skips "\r\nbegin 644 ". The result stays true
        // even if a later block fails.
        if((startpos = cont.indexOf("\r\n"+"begin 6",endpos)) > 0) {
            getAttachments(cont.substring(startpos+12),allFiles);
        }
       return true;
    }

    /**
     * Read Encoding from Mail body content
     * @param content the body string to handle
     * @return the encoding when present in content
     */
    private static String getEncoding(String content) {
        if (content == null) {
            return LEER_STRING;
        } else {
            int start=0 ;
            // Char 0 is never examined. The first tag holding a lowercase "charset=" wins, and
            // reaching </head> or <body> ends the search with an empty result.
            for (int i = 1; i < content.length(); i++ ) {
                if ( content.charAt(i) == '<') {
                    start = i;
                } else if ( content.charAt(i) == '>' ) {
                    String meta =content.substring( start + 1, i);
                    if  (meta.equalsIgnoreCase("/head")
                            || meta.equalsIgnoreCase("body")) {
                        return LEER_STRING;
                    }
                    int charsetIndex;
                    if ((charsetIndex = meta.indexOf("charset=")) > - 1) {
                        return MailAttachmentUtilities.extractCharset( meta, charsetIndex);
                    }
                }
            }
            return LEER_STRING;
        }
    }

    /**
     * Check main Mail Body Content
     * @param messageData message data String Array
     * @param textTyp the text type integer
     * @param allFiles list of all Assigned Files
     * @return the content typ as int (HTML or TEXT)
     */
    private int checkMessageContent(String[] messageData, int textTyp, List<AttachedFile> allFiles) {
        String message = messageData[0];
        // Inline data-URI images are moved to files only when the HTML is over the limit, so the
        // remaining markup may become small enough.
        if(textTyp == HTML_MAIL && message.length() > critical_html_size) {
            // inline Bilder von data-URI in Dateien konvertieren, damit das HTML sich kleiner machen lässt
            message = convertDataImagesToAttachmentsIfExists(message, allFiles);
        }
        // Compaction runs only below four times the limit; with a limit of 100000, HTML of 400000
        // chars or more goes straight to text conversion.
        if (textTyp == HTML_MAIL && message.length() < critical_html_size * 4 ) {
            message = HtmlConverter.getCompactHtmlText( message, null, ignoreMap);
        }
        String messageToAdd = LEER_STRING;
        // HTML still over the limit is saved in full as an attachment, and the body gets a
        // reference to it.
        if ( textTyp == HTML_MAIL && message.length() > critical_html_size ) {
            //write to html file
            messageToAdd = "...\n" + emailsLangRess.getMsg("AttachmentSee") +
                    mailFileMethods.writeToFile("all", ".html",message,allFiles,true);
            // The text is cut only above 5/4 of the limit: with a limit of 8000, 10000 chars stay
            // whole and 10001 are cut to 8000. The product is formed before dividing, so very
            // large limits overflow int.
            message = HtmlConverter.html2text(message); //conversion
            //the converted text is limited by critical_plaintext_size
            if(message.length() > critical_plaintext_size*5/4) {
                //cut down the string if too long
                message = message.substring(0,critical_plaintext_size);
            }
            textTyp = TEXT_MAIL;
            // hier Konvertierung HTML-Text
        } else if (textTyp != HTML_MAIL) { // Multipart-Inhalte innerhalb eines Mail-Textes
            // Leading and trailing whitespace must go first, because the boundary test looks at
            // the first line and the very end of the text.
            message = preparePartString(message);
            String boundary = testForBoundaries(message); //check for multiple like RFC Mails
            if(boundary !=null) { // multipart
                ArrayList<String> stringParts= new ArrayList<>();
                ArrayList<String> stringPartHeaders= new ArrayList<>();
                splitMessage(message,boundary,stringParts, stringPartHeaders);
                // Walking backwards lets part i be removed while nested parts are appended at the
                // end; appended parts are not visited again, so only one level of
                // multipart/related is expanded.
                for(int i = stringPartHeaders.size()-1; i > -1 ; i--) { // im TestText unterste Multipart-Konteiner
                    String h = stringPartHeaders.get(i);
                    String header = h.toLowerCase();
                    if(header.indexOf("content-type: multipart/related;")>-1) {
                        int bound = header.indexOf("boundary=\"");
                        // Offsets are found in the lowercased header but the boundary is cut from
                        // the original, because boundaries are case-sensitive.
                        int boundEnd = header.indexOf('\"',bound+11);
                        if(bound > -1 && boundEnd > -1) {
                            boundary = h.substring(bound+10, header.indexOf('\"',boundEnd));
                            boundary = "--"+boundary;
                            String multi = stringParts.get(i);
                            stringParts.remove(i);
                            stringPartHeaders.remove(i);
                            splitMessage(multi,boundary,stringParts, stringPartHeaders);
                        }
                    }
                }
                for(int i = stringPartHeaders.size()-1; i > -1 ; i--) {
                    String h = stringPartHeaders.get(i);
                    String header = h.toLowerCase();
                    int filnamePos = header.indexOf("filename=\"");
                    if(filnamePos > -1 ) {
                        // Offset 10 is the length of `filename="`; the name ends at the next
                        // quote.
                        String name= h.substring(filnamePos+10, header.indexOf('\"',filnamePos+10));
                        String fn, ext;
                        int dot = name.indexOf('.');
                        if(dot > - 1) {
                            fn = name.substring(0,dot);
                            ext = name.substring(name.indexOf('.'));
                        } else {
                            fn = name.length() >0 ? name : "Content";
                            ext = ".txt";
                        }
                        //encoding Handling for the inner attachment names
                        String encoding = null;
                        int index = header.indexOf("content-transfer-encoding:");
                        if(index >-1 ) {
                            // Offset 27 skips "content-transfer-encoding:" and the space after it:
                            // "content-transfer-encoding: base64\r\n" yields "base64", lowercased
                            // and possibly null.
                            int end = header.indexOf("\r\n",index+27);
                            encoding = header.substring(index+27, end > -1 ? end : header.length());
                        }
                        AttachedFile anlage = new AttachedFile(MailAttachmentUtilities.getFileName(fn, ext , allFiles));
                        anlage.setFile(mailFileMethods.getFile(anlage.getFileName()));
                        mailFileMethods.writeToFile(anlage.getFile(),stringParts.get(i),encoding);
                        allFiles.add(anlage);
                        // Parts with a file name leave the lists, so the first part that remains
                        // becomes the body.
                        stringParts.remove(i);
                        stringPartHeaders.remove(i);
                    }
                }
                // This is only a partial quoted-printable decode: soft line breaks, =3D and =5F
                // are handled, and other escapes stay as they are.
                message = stringParts.get(0).replaceAll("=\r\n", "");
                message = message.replaceAll("=3D", "=").replaceAll("=5F","_");
                // The check is case-sensitive; a body switched to HTML here still gets only the
                // plain-text length cut below.
                if ( message.startsWith("<html>") ) {
                    textTyp = HTML_MAIL;
                } else {// Reiner Text
                    message= removeAttachmentsFromMailbody(message,textTyp, allFiles);
                }
            } // end multipart
            // The full text is saved as an attachment before the cut. The reference is appended
            // afterwards, so the final body can exceed the limit by its length.
            if(message.length() > critical_plaintext_size*5/4) { // keine Konvertierung HTML-Text --> ggf auf critical_plaintext_size Zeichen kürzen
                messageToAdd = "...\n" + emailsLangRess.getMsg("AttachmentSee") +
                        mailFileMethods.writeToFile("all", ".txt",message,allFiles,true);
                message = message.substring(0,critical_plaintext_size);
            }
        }
        if (messageToAdd.length() > 0) {
            message += messageToAdd;
        }
        messageData[0] = message;
        return textTyp;
    }

    /**
     * Group 2 is the src value, quoted or unquoted; groups 1 and 5 are the surrounding tag text
     * kept around it.
     */
    private String convertDataImagesToAttachmentsIfExists(String message, List<AttachedFile> allFiles) {
        // Dieses Muster findet einen IMG-Tag. Wir brauchen "Group 2" und wollen "Group 2" des Musters ersetzen.
        Pattern p = Pattern.compile("(<\\s*?img[^>]*?\\ssrc\\s*?=)((\\s*?\"[^\"]*?\")|((?!/>)[^\\s>])+)([^>]*?>)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(message);
        StringBuffer sb = new StringBuffer();
        while(m.find()) {
            String originalFileName = m.group(2);
            if (originalFileName.startsWith("\"") && originalFileName.endsWith("\"")) {
                originalFileName = originalFileName.substring(1, originalFileName.length() - 1);
            }
            String replacementText = originalFileName;
            if (originalFileName.startsWith("data:image/")) { // prüft, ob es sich um ein inline-Bild handelt
                try {
                    byte[] data;
                    if (originalFileName.contains(";base64,")) {
                        data = Base64.getDecoder().decode(originalFileName.substring(originalFileName.indexOf(";base64,")+8).trim());
                    } else {
                        // nicht base64-kodierte Daten sind prozentkodiert
                        data = ExternalImageAttachmentAdderImpl.percentDecode(originalFileName.substring(originalFileName.indexOf(',') + 1));
                    }
                    // bestimme die Dateiendung, z.B. "data:image/png;base64," -> ".png"
                    int index = originalFileName.indexOf(';');
                    // The extension is the text between the first '/' and the first ';', or ','
                    // when there is no ';': "data:image/png;base64," gives "png".
                    if (index == -1) {
                        index = originalFileName.indexOf(',');
                    }
                    String extension = originalFileName.substring(originalFileName.indexOf('/') + 1, index);
                    // lege eine Datei mit generischem Namen an
                    AttachedFile anlage = new AttachedFile(MailAttachmentUtilities.getFileName("image", "." + extension, allFiles));
                    anlage.setFile(mailFileMethods.getFile(anlage.getFileName()));
                    mailFileMethods.writeToFile(anlage.getFile(), data);
                    allFiles.add(anlage);
                    // erzeuge einen ContentID-Link und trage ihn beim Anhang ein.
                    String cid = GUID.generateNew().toString();
                    anlage.setContentID(new String[] { cid });
                    // erzeuge einen CID-Link im Mail-Body
                    replacementText = "cid:" + cid;
                } catch (Throwable th) {
                    // On any failure the src keeps its original value and the tag is still
                    // rewritten.
                    HDLogger.error(th);
                }
            }
            // ersetze den Namen im Mail-Body
            replacementText = m.group(1) + "\"" + replacementText + "\"" + m.group(5); // ergibt z.B. "cid:ABDFE089-AEA8-B8DA-BC90-D3ACDEB436BF"
            // mit folgenden zwei Aufrufen maskieren wir die "reserved characters" für "appendReplacement".
            replacementText = replacementText.replace("\\", "\\\\"); // verdoppelt Backslashes
            // Backslashes are doubled before '$' is escaped; the other order would double the
            // backslashes added for '$'. Without this, appendReplacement would read them as group
            // references or escapes. The value is always re-quoted, so unquoted src values come
            // out quoted.
            replacementText = replacementText.replace("$", "\\$"); // maskiert Dollarzeichen
            // füge die Ersetzung ein
            m.appendReplacement(sb, replacementText);
        }
        // Text after the last match is copied unchanged; with no match the message is returned as
        // is.
        m.appendTail(sb);
        return sb.toString();
    }

    private static String preparePartString(String in) {

        // Trimming happens only when the first or last char is below '!'. Chars up to 32 are
        // removed, an all-whitespace input gives "", and null comes back as null.
        if (in != null && in.length() > 0 &&
                (in.charAt(0) < '!' || in.charAt(in.length() - 1) < '!')) {
            int firstSign;
            for (firstSign = 0; firstSign < in.length() && in.charAt(firstSign) <= 32; firstSign++);
            int lastSign;
            for (lastSign = in.length() - 1; lastSign > -1 && in.charAt(lastSign) <= 32; lastSign--);
            if (firstSign > lastSign) {
                return LEER_STRING;
            }
            return in.substring(firstSign, lastSign + 1);
        }
        return in;
    }

    private static String testForBoundaries(String in) {
        // The text counts as multipart only if its first line is over 30 chars, starts with "--",
        // contains '=' and reappears with "--" appended at the very end. That line, including its
        // leading "--", is returned as the delimiter.
        if (in != null && in.indexOf("\r\n") > 30 && in.startsWith("--") && in.endsWith("--")) {
            String firstLine = in.substring(0, in.indexOf("\r\n"));
            if(in.endsWith(firstLine+"--") && firstLine.indexOf("=") > -1) {
                return firstLine;
            }
        }
        return null;
    }

    private static void splitMessage(String in, String boundary, ArrayList<String> parts, ArrayList<String> headers) {
        int end = 0;
        // The start skips the opening delimiter plus one char; each part runs to the next
        // delimiter. The closing "--" delimiter is the last one found, so the loop ends there.
        for (int start = boundary.length() + 1; (end = in.indexOf(boundary, start)) > -1; start = end + boundary.length() +1) {
            while (in.charAt(start) < '!'){
                start++;
            }
            int stringEnd;
            // Whitespace in front of the next delimiter is trimmed off the part.
            for (stringEnd = end; in.charAt(stringEnd - 1) < '!';stringEnd--);
            splitHeaders(in,start,stringEnd,parts,headers);
        }
    }

    private static void splitHeaders(String in, int start, int ende,ArrayList<String> parts, ArrayList<String> headers) {
        // Headers run up to the first blank line; 4 skips the CRLFCRLF, and further whitespace
        // before the body is skipped too.
        int posLeerZeile = in.indexOf("\r\n"+"\r\n",start);
        headers.add(in.substring(start, posLeerZeile));
        posLeerZeile += 4;
        while (in.charAt(posLeerZeile) < '!') {         // RFC-konform
            ++posLeerZeile;
        }
        parts.add(in.substring(posLeerZeile, ende));
    }

    // einfaches uudecode
    private static byte[] decode(byte[] src) {
        // The output size assumes full 63-byte lines (length char, 60 data chars, CRLF), each
        // worth 45 bytes. The last line's length char decodes as (c & 0x40)>>1 plus (c & 0x1f):
        // 'M' (0x4D) gives 32 + 13 = 45.
        int kor=(src.length%63==0) ?
                (src.length/63)*45 :
                ((src.length/63)*45) + ((src[(src.length/63)*63] & 0x40)>>1) + (src[(src.length/63)*63] & 0x1f);
        byte[] dest= new byte[kor];

        //Hauptteil
        int i=0;
        // j starts at 1 to skip the length char of the first line.
        int j=1;
        while (j+3<src.length){
            // Each char decodes to its low 6 bits minus 32, so both space and '`' stand for 0.
            // Bytes past the computed size are dropped, which discards padding in the last group.
            dest[i]=(byte)( ((~src[j  ] & 0x20)<<2) + (( src[j  ] & 0x1f)<<2) + ((~src[j+1] & 0x20)>>4) + (( src[j+1] & 0x10)>>4) );
            if (i+1<dest.length){
                dest[i+1]=(byte)( ((src[j+1] &  0xf)<<4) + ((~src[j+2] & 0x20)>>2) + (( src[j+2] & 0x1c)>>2) );}
            if (i+2<dest.length){
                dest[i+2]=(byte)( ((src[j+2] &    3)<<6) + ( ~src[j+3] & 0x20)    + (  src[j+3] & 0x1f) ); }
            i+=3;
            j+=4;
            // At j = 61 a full line is used up, and skipping 3 passes CR, LF and the next length
            // char.
            if ((j+2)%63==0) j+=3;
        }
        return (dest);
    }
}
