package com.inet.helpdesk.plugins.attachments.server.extensions.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.EmailReceivedArgument;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.attachments.server.mail.ImageReferenceReplacer;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.lib.util.NetworkFunctions;
import com.inet.mail.api.AttachedFile;
import com.inet.shared.http.upload.AttachmentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;

/**
 * This {@link CreateTicketExtension} handles the extension argument data
 * given by an email reader form a email. This handling includes to convert
 * the content HTML code of the mail to special help desk HTML code.
 */
public class EmailAttachmentExtension implements CreateTicketExtension, TicketActionExtension {

    /**
     * The config key for the server url. Override the getter and return the url
     * without a trailing slash. If there is no SERVER_URL set we generate an url with the
     * local host name and the GUI port.
     */
    private static final ConfigValue<String> SERVER_URL = new ConfigValue<String>(ConfigKey.SERVER_URL) {
        @Override
        public String get() {
            String url = super.get();
            if (url == null || url.isEmpty()) {
                //generate the server url, if really not available.
                HDLogger.warn("[EmailReader] SERVER_URL is not valid:" + url);
                url = "http://" + NetworkFunctions.getLocalHostName() + ":" + ServerUtilities.GUI_PORT.get();
            }
            if (url.endsWith("/")) {
                // remove the slash at the end
                url = url.substring(0, url.length() - 1);
            }
            return url;
        }
    };

    private ExtensionArguments arguments;

    private EmailReceivedArgument emailData;

    /**
     * Creates a new extension that handles email received arguments.
     * The extension arguments must contain a {@link ExtensionArguments#EXTARG_EMAIL_DATA}
     * argument.
     * @param arguments the extension arguments to made some changes in the arguments.
     * @param emailData the email data for processing.
     */
    public EmailAttachmentExtension( ExtensionArguments arguments, EmailReceivedArgument emailData ) {
        this.arguments = arguments;
        this.emailData = emailData;
    }

    @Override
    public void beforeCreate( OperationChangedTicket newTicket, OperationNewReaStep anfrageStep,
                              TicketSubOperations operations ) {
        // At ticket creation the text of the request step is converted; on an action, the text of
        // the new step is converted.
        convertMailAttachmentsToNormalFormat( anfrageStep.getText(), emailData.getAttachments(), arguments );
    }

    @Override
    public void extendTicketAction( ActionVO action, OperationChangedTicket ticket,
                                    OperationNewReaStep reaStep, TicketSubOperations operations ) {
        convertMailAttachmentsToNormalFormat( reaStep.getText(), emailData.getAttachments(), arguments );
    }

    /**
     * This method converts the image references of the mail attachments inside
     * the text to references to the file names of the {@link LargeContent} data.
     * @param contentText text to convert the attachment references.
     * @param attachments list of attachment data.
     * @param argument The extension argument of the ticket creation or ticket step.
     */
    private void convertMailAttachmentsToNormalFormat( MutableReaStepText contentText,
                                                       List<AttachedFile> attachments, ExtensionArguments argument ) {
        // The unique names have to exist before the references are replaced, because the replacer
        // rewrites references to these names. atts holds one entry per mail attachment, in the
        // same order.
        List<LargeContent> atts = createLargeContentData( attachments, contentText.getText() );

        // A host tag is passed only for text that is not HTML; for HTML text it is null.
        String httpHostTag = contentText.isHtml() ? null : SERVER_URL.get();
        String changedContent = ImageReferenceReplacer
                .replaceWithLargeContentFilename( attachments, atts, contentText.getText(), httpHostTag );
        contentText.setText( changedContent );

        // The argument is set only when there is at least one attachment. Without it, the update
        // step factory falls back to an empty list.
        if( !atts.isEmpty() ) {
            argument.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData( atts ) );
        }
    }

    /**
     * Create the LargeContent data objects from the email attachments.
     * 
     * @param attFiles the List of attachments
     * @param mailContent the mail content for searching for image references
     * @return a list of LargeContent for adding as new attachments.
     */
    private List<LargeContent> createLargeContentData( List<AttachedFile> attFiles, String mailContent ) {
        List<String> uniqueAttachmentNames = new ArrayList<String>();
        List<LargeContent> lcs = new ArrayList<LargeContent>( attFiles.size() );
        for( AttachedFile attFile : attFiles ) {
            File file = attFile.getFile();
            // The file is opened only when getStream is called, and a new stream is returned on
            // every call. A missing file is logged and null is returned, which
            // TicketAttachmentAdder turns into a PersistenceException.
            LargeContent attachment = new LargeContent( new LargeContent.InputStreamProvider() {
                public long getSize() {
                    return file.length();
                }

                @Override
                public InputStream getStream() {
                    try {
                        return new FileInputStream( file );
                    } catch( FileNotFoundException e ) {
                        AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( e,
                                                                                           HelpDeskErrorCodes.ATTACHMENT_FILE_ERROR ) );
                        return null;
                    }
                }
            } );
            // Names only need to be unique within one mail, because the list starts empty on each
            // call.
            attachment.setName( createUniqueFileName( attFile.getFileName(), uniqueAttachmentNames ) );
            attachment.setLastModified( file.lastModified() );
            attachment.setContentType( getTypeOfAttachment( attFile, mailContent ) );
            lcs.add( attachment );
        }
        return lcs;
    }

    /**
     * Create an unique file name. If a filename already exists we add
     * a random hex number to create a new unique file name.
     * @param name Thename to create an unique name for.
     * @param uniqueAttachmentNames The list of unique file names that already exists.
     * @return {@code name} if name is not contained in the
     * {@code uniqueAttachmentNames}.
     */
    @SuppressFBWarnings( value = "PREDICTABLE_RANDOM", justification = "not for security critical content used" )
    private String createUniqueFileName( String name, List<String> uniqueAttachmentNames ) {
        String original = name;
        String ext = "";
        // The name is split at the last dot, so "a.tar.gz" keeps ".gz". Without a dot, the
        // extension is empty and the suffix is appended at the end.
        if (name.lastIndexOf(".") > -1) {
            original = name.substring(0, name.lastIndexOf("."));
            ext = name.substring(name.lastIndexOf("."));
        }
        // Each retry draws a new value below 16777216, written as six hex digits padded with
        // leading zeros. For example 0xab becomes "0000ab", so "img.png" becomes "img0000ab.png".
        // The loop ends once the candidate is not in the list.
        while ( uniqueAttachmentNames.contains(name)) {
            String s;
            String zeros = "000000";
            Random rnd = new Random();
            s = Integer.toString(rnd.nextInt(16777216), 16);
            s = zeros.substring(s.length()) + s;
            name = original + s + ext;
        }

        // The returned name is recorded so that a later duplicate gets a suffix.
        uniqueAttachmentNames.add(name);
        return name;
    }

    /**
     * Get the type of an attachment. This depends on whether the content of the mail
     * contains cid: references to the content id of the attachment.
     * @param attachedFile The attachment of the mail.
     * @param mailContent The mail content, to search for references of
     *                    the attachment with the contentId.
     * @return The type for {@link LargeContent}. This type specifies if an attachment
     * is inline used( {@link AttachmentType#EmbeddedImage} or not.
     */
    private AttachmentType getTypeOfAttachment( AttachedFile attachedFile, String mailContent ) {
        // Only the first Content-ID value is checked.
        String[] contentIdHeader = attachedFile.getContentID();
        boolean hasContentId = contentIdHeader != null && contentIdHeader.length > 0;
        if( hasContentId ) {
            String contentId = contentIdHeader[0];
            if( doesReferenceWithContentIdOccurInMailContent( contentId, mailContent ) ) {
                return AttachmentType.EmbeddedImage;
            }
        }
        // Parts without a content id, or whose id is not referenced in the text, are stored as
        // plain attachments.
        return AttachmentType.Attachment;
    }

    private static boolean doesReferenceWithContentIdOccurInMailContent( String contentId, String mailContent ) {
        if( contentId == null || contentId.isEmpty() ) {
            return false;
        }
        // Surrounding angle brackets are stripped, for example "<abc@x>" becomes "abc@x". A match
        // requires exactly src="cid:id" or href="cid:id" with double quotes.
        if( contentId.startsWith( "<" ) ) {
            contentId = contentId.substring( 1 );
        }
        if( contentId.endsWith( ">" ) ) {
            contentId = contentId.substring( 0, contentId.length() - 1 );
        }
        return mailContent.contains( "src=\"cid:" + contentId + "\"" ) || mailContent.contains( "href=\"cid:" + contentId + "\"" );
    }
}
