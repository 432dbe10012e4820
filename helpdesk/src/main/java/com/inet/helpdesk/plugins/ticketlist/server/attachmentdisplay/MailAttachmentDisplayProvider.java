/*
 * Renders a mail message attachment as HTML. The output is a header table with send time, sender,
 * recipients, subject and links to the mail's own attachments, followed by the message text.
 * getSourceOrContent loads the stored file through the AttachmentService, parses it as a MIME
 * message and hands it to MessageMim, keyed by the current HTTP session id, to get the structured
 * content. As an HttpSessionListener, the class also deletes the per-session temporary attachment
 * folder when a session ends. isResponsible limits this display to files of up to 20 MB identified
 * by MIME type or mail file extension.
 */
package com.inet.helpdesk.plugins.ticketlist.server.attachmentdisplay;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.MessageMim;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.MimeMessageContent;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.AttachmentDisplayProvider;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 *
 * Handle the display of mail files.
 *
 * The returned content string is the inlined html.
 */
public class MailAttachmentDisplayProvider implements AttachmentDisplayProvider, HttpSessionListener
{

    /**
     * Each entry matches either exactly or with parameters appended after ";".
     */
    private static final List<String> MIME_TYPES = Arrays.asList( "message/rfc822" );

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType()
    {
        return DISPLAYTYPE_HTMLTEXT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSourceOrContent( String mimeType, AttachmentRow attachment )
    {
        try
        {
            StringBuilder sb = new StringBuilder();

            AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
            MimeMessageContent mimeMessageData = null;
            AttachmentFileRow attachmentFile = attService.getAttachmentFile( attachment.getChecksum(), attachment.getFileLength() );
            if( attachmentFile != null )
            {
                PersistenceEntry file = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );
                if( file.exists() )
                {
                    try( InputStream input = file.getInputStream() )
                    {
                        // No mail Session is used; the message is parsed directly from the stream.
                        MimeMessage mimeMessage = new MimeMessage( (Session)null, input );
                        String fileName = AttachmentFileRow.getFileName( attachment.getChecksum(), attachment.getFileLength() );
                        // The name given to MessageMim starts with the current HTTP session id.
                        // sessionDestroyed deletes the temporary attachments folder named after
                        // that same id.
                        MessageMim mim = new MessageMim( mimeMessage, SessionStore.getHttpSession().getId() + "/" + fileName, AttachmentsServerPlugin.LOGGER );
                        mimeMessageData = mim.getResult();

                        if(mimeMessageData != null && mimeMessageData.getAttachmentList() != null)
                        {
                            for( AttachmentDescription internalAttachment : mimeMessageData.getAttachmentList() )
                            {
                                // patch the owner and step id to allow the download from the client
                                internalAttachment.setOwnerId(attachment.getOwnerId());
                                internalAttachment.setStepId(attachment.getStepId());
                            }
                        }
                    }
                }
            }

            // When the file row or the stored file is missing, or parsing yields no content,
            // nothing is appended, and the empty builder still goes through the final inlining.
            if( mimeMessageData != null )
            {
                sb.append( "<html>" );
                sb.append( "<head>" );
                sb.append( "<style>" );
                sb.append( "table.messageheader {width: 100%; border-bottom: 1px solid black; margin-bottom: 30px;}" );
                sb.append( "table.messageheader td {width: 100%;}" );
                sb.append( "table.messageheader tr td:first-child {padding-right: 15px; font-weight: bold; width: 0%;}" );
                sb.append( "</style>" );
                sb.append( "</head>" );
                sb.append( "<body>" );

                sb.append( "<table class=\"messageheader\">" );

                // A send time of zero or below counts as unknown and produces no row; otherwise
                // the time is formatted in medium date and time style for the client's locale.
                long sendTime = mimeMessageData.getSendTime();
                if( sendTime > 0 )
                {
                    sb.append( "<tr><td>" ).append( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.mailtextattachmentdisplayprovider.sent" ) )
                            .append( "</td><td>" ).append( DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM,
                                                                                           ClientLocale.getThreadLocale() ).format( new Date( sendTime ) ) ).append( "</td></tr>" );
                }

                String sender = mimeMessageData.getSender();
                if( !StringFunctions.isEmpty( sender ) )
                {
                    // A sender that cannot be parsed as an address throws, which ends the whole
                    // method in the catch block with null.
                    InternetAddress senderAdress = new InternetAddress( sender );
                    sender = senderAdress.getAddress();
                    // Combines display name and address: personal "P" with address "A" gives "P
                    // <A>". Without a personal part only the address remains, and with an empty
                    // address only the name.
                    if( !StringFunctions.isEmpty( senderAdress.getPersonal() ) )
                    {
                        if( !StringFunctions.isEmpty( sender ) )
                        {
                            sender = " <" + sender + ">";
                        }
                        sender = senderAdress.getPersonal() + sender;
                    }
                    // Every value taken from the message is HTML-encoded before it goes into the
                    // table.
                    sb.append( "<tr><td>" ).append( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.mailtextattachmentdisplayprovider.sender" ) )
                            .append( "</td><td>" ).append( StringFunctions.encodeHTML( sender ) ).append( "</td></tr>" );
                }

                String to = mimeMessageData.getReceiver();
                if( !StringFunctions.isEmpty( to ) )
                {
                    StringBuilder mailBuilder = new StringBuilder();
                    // Receivers are split on ";", and each part is parsed and formatted like the
                    // sender. The non-empty results are joined with ", ", so "P <A>;B" becomes "P
                    // <A>, B".
                    String[] mails = to.split( ";" );
                    for( String mail : mails )
                    {
                        InternetAddress mailAdress = new InternetAddress( mail );
                        mail = mailAdress.getAddress();
                        if( !StringFunctions.isEmpty( mailAdress.getPersonal() ) )
                        {
                            if( !StringFunctions.isEmpty( mail ) )
                            {
                                mail = " <" + mail + ">";
                            }
                            mail = mailAdress.getPersonal() + mail;
                        }
                        if( !StringFunctions.isEmpty( mail ) )
                        {
                            if( mailBuilder.length() > 0 )
                            {
                                mailBuilder.append( ", " );
                            }
                            mailBuilder.append( mail );
                        }
                    }
                    to = mailBuilder.toString();
                    sb.append( "<tr><td>" ).append( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.mailtextattachmentdisplayprovider.to" ) )
                            .append( "</td><td>" ).append( StringFunctions.encodeHTML( to ) ).append( "</td></tr>" );
                }

                String cc = mimeMessageData.getCc();
                if( !StringFunctions.isEmpty( cc ) )
                {
                    StringBuilder mailBuilder = new StringBuilder();
                    // Applies the same parsing and joining as the receiver list, here to the CC
                    // line.
                    String[] mails = cc.split( ";" );
                    for( String mail : mails )
                    {
                        InternetAddress mailAdress = new InternetAddress( mail );
                        mail = mailAdress.getAddress();
                        if( !StringFunctions.isEmpty( mailAdress.getPersonal() ) )
                        {
                            if( !StringFunctions.isEmpty( mail ) )
                            {
                                mail = " <" + mail + ">";
                            }
                            mail = mailAdress.getPersonal() + mail;
                        }
                        if( !StringFunctions.isEmpty( mail ) )
                        {
                            if( mailBuilder.length() > 0 )
                            {
                                mailBuilder.append( ", " );
                            }
                            mailBuilder.append( mail );
                        }
                    }
                    cc = mailBuilder.toString();
                    sb.append( "<tr><td>" ).append( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.mailtextattachmentdisplayprovider.cc" ) )
                            .append( "</td><td>" ).append( StringFunctions.encodeHTML( cc ) ).append( "</td></tr>" );
                }

                String subject = mimeMessageData.getSubject();
                if( !StringFunctions.isEmpty( subject ) )
                {
                    sb.append( "<tr><td>" ).append( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.mailtextattachmentdisplayprovider.subject" ) )
                            .append( "</td><td>" ).append( StringFunctions.encodeHTML( subject ) ).append( "</td></tr>" );
                }

                // list of the mail attachments with their size
                List<AttachmentDescription> attachments = mimeMessageData.getAttachmentList();
                if( attachments != null && !attachments.isEmpty() )
                {
                    sb.append( "<tr><td>" ).append( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.mailtextattachmentdisplayprovider.attachments" ) )
                            .append( "</td><td>" );

                    // counter only decides whether a ", " separator precedes the next link.
                    int counter = 0;
                    for( AttachmentDescription att : attachments )
                    {
                        if( counter > 0 )
                        {
                            sb.append( ", " );
                        }

                        long filesize = att.getFilesize();
                        String fsUnit = "Bytes";
                        // Each step divides by 1024 with integer division once the value exceeds
                        // 1000. So 1,500 bytes becomes 1 KB, and 1,048,576 bytes becomes 1024 KB
                        // and then 1 MB.
                        if( filesize > 1000 )
                        {
                            filesize = filesize / 1024;
                            fsUnit = "KB";
                        }
                        if( filesize > 1000 )
                        {
                            filesize = filesize / 1024;
                            fsUnit = "MB";
                        }
                        if( filesize > 1000 )
                        {
                            filesize = filesize / 1024;
                            fsUnit = "GB";
                        }

                        // The link target is ".." followed by the encoded file path of the nested
                        // attachment, opened in a new window.
                        sb.append( "<a href=\"" ).append( ".." ).append( StringFunctions.encodeHTML( att.getFilePath() ) ).append( "\" target=\"_blank\">" );
                        sb.append( StringFunctions.encodeHTML( att.getFileName() ) );
                        sb.append( "</a>" );
                        sb.append( " (" ).append( filesize ).append( " " ).append( fsUnit ).append( ")" );

                        counter++;
                    }

                    sb.append( "</td></tr>" );
                }

                sb.append( "</table>" );

                // Mail text
                String text = mimeMessageData.getText();
                if( !StringFunctions.isEmpty( text ) )
                {
                    if( mimeMessageData.isHtml() )
                    {
                        // Root-relative links to Attachment paths in HTML bodies are turned into
                        // relative ones; a plain text body is converted into light HTML instead.
                        text = text.replace( "src=\"/Attachment", "src=\"Attachment" );
                        text = text.replace( "href=\"/Attachment", "href=\"Attachment" );
                        sb.append( TicketTextFunctions.getInlinedHtml( text, false ) );
                    }
                    else
                    {
                        sb.append( TicketTextFunctions.getLightHtmlFromPlainText( text ) );
                    }
                }
                sb.append( "</body>" );
            }
            // The assembled page is inlined once more as a whole: the mail body was inlined with
            // the flag false, the full document with true.
            return TicketTextFunctions.getInlinedHtml( sb.toString(), true );
        }
        catch( Throwable t )
        {
            // Any failure, including an unparsable message or address, is logged and yields null.
            TicketListServerPlugin.LOGGER.error( t );
            return null;
        }
    }

    /**
     * Determine if this instance can handle the <code>mimeType</code>.
     * The limit file size for this type is <b>20MB</b>.
     * @return true if can handle the type, otherwise false
     */
    @Override
    public boolean isResponsible( String mimeType, AttachmentRow attachment )
    {
        // skip the automatic use if the mail file size is larger than 20MB.
        if( attachment.getFileLength() > 20 * 1024 * 1024 )
        {
            return false;
        }
        // The size limit above is 20,971,520 bytes and is applied before the type check, so even a
        // "message/rfc822" file over it is rejected.
        if( mimeType != null )
        {
            Optional<String> hasMime = MIME_TYPES.stream().filter( m -> mimeType.equals( m ) || mimeType.startsWith( m + ";" ) ).findAny();
            if( hasMime.isPresent() )
            {
                return true;
            }
        }
        String fileName = attachment.getFileName();
        if( fileName != null )
        {
            String fileNameLowerCase = fileName.toLowerCase();
            // Extensions are matched case-insensitively, so files without a mail MIME type are
            // still recognized by an ".eml", ".emlx", ".mim" or ".mime" ending.
            if( fileNameLowerCase.endsWith( ".eml" ) || fileNameLowerCase.endsWith( ".emlx" ) || fileNameLowerCase.endsWith( ".mim" )
                || fileNameLowerCase.endsWith( ".mime" ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void sessionCreated( HttpSessionEvent se )
    {
        // nothing to do
    }

    /**
     * Delete the temporary attachment folder of the destroyed session.
     */
    @Override
    public void sessionDestroyed( HttpSessionEvent se )
    {
        // The folder is named by the destroyed session's id; a deletion error is logged and
        // otherwise ignored, so session teardown continues.
        Path tempAttFolder = TempDirectory.ATTACHMENTS_TEMP.resolve( se.getSession().getId() );
        try
        {
            IOFunctions.deleteDir( tempAttFolder );
        }
        catch( IOException e )
        {
            TicketListServerPlugin.LOGGER.error( e );
        }
    }
}
