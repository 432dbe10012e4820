/*
 * Extends an automatic ticket mail with that ticket's attachments. extendEmail loads every
 * attachment row and file record of the ticket through the attachment service. For HTML mails it
 * rewrites embedded image references, first RESTful ones and then the older "/Attachments_" form,
 * into "cid:" references and adds each referenced file to the mail's attachment list. For
 * plain-text mails it instead attaches the embedded files of steps whose text is used in the mail.
 * Non-embedded attachments are added in both cases when the mail is not blacklisted for size and
 * sending attachments is enabled. setDependencies must run first, because both service fields are
 * used without null checks.
 */
package com.inet.helpdesk.plugins.attachments.server.mail;

import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.mail.MailAttachment;
import com.inet.helpdesk.core.mail.MailMetaData;
import com.inet.helpdesk.core.mail.MailUtilities;
import com.inet.helpdesk.core.mail.SendAutoMailExtension;
import com.inet.helpdesk.plugins.attachments.server.AttachmentFileService;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A class to extend email with attached files and images
 */
public class AutoMailAttachmentExtension implements SendAutoMailExtension
{
    /**
     * Supplies the attachment rows and file records; null until setDependencies is called.
     */
    private AttachmentService     attachmentservice;

    /**
     * Turns a stored file path into the persistence entry that is attached to the mail.
     */
    private AttachmentFileService fileService;

    /**
     * set dependencies from attachment plugin
     *
     * @param attachmentservice the attachmentservice
     * @param fileService the fileService
     */
    public void setDependencies( AttachmentService attachmentservice,
                                 AttachmentFileService fileService )
    {
        this.attachmentservice = attachmentservice;
        this.fileService = fileService;
    }

    /**
     * Attach the images/files of the ticket to the email
     *
     * @param emailText Text of email which is extended
     * @param emailAttachmentsList List of MailAttachments
     * @param mailMetaData Metadata to Automail
     * @return extended emailText
     */
    @Override
    public String extendEmail( String emailText,
                               List<MailAttachment> emailAttachmentsList,
                               MailMetaData mailMetaData )
    {
        // Holds only the mail's ticket id, because the service takes a list of owner ids.
        List<Integer> bundledTicketIds = new ArrayList<>();
        bundledTicketIds.add( mailMetaData.getTicketId() );
        Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataForTickets;
        try
        {
            fullAttachmentDataForTickets = attachmentservice.getFullAttachmentDataFor( AttachmentOwnerType.TicketAttachment,
                                                                                       bundledTicketIds );
        }
        catch( SQLException e )
        {
            AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( e,
                                                                               HelpDeskErrorCodes.ATTACHMENT_DATABASE_ERROR ) );
            // The error is logged and the mail goes out with its text unchanged, rather than the
            // send failing.
            return emailText; // not able to attach images
        }
        if( fullAttachmentDataForTickets.isEmpty() )
        {
            return emailText; // no attachments for this ticket
        }

        // Both passes run in this order, and the second scans text that the first has already
        // rewritten.
        if( mailMetaData.isSendMailAsHtml() )
        {
            emailText = replaceEmbeddedImageUrlsWithRestfulPath( emailText,
                                                                 emailAttachmentsList,
                                                                 mailMetaData,
                                                                 fullAttachmentDataForTickets );

            emailText = replaceEmbeddedImageUrlsWithOldPath( emailText,
                                                             emailAttachmentsList,
                                                             mailMetaData,
                                                             fullAttachmentDataForTickets );
        }
        else
        {
            // Plain text has no image tags to rewrite, so only embedded attachments of steps
            // listed by getListOfReasWhoseTextIsUsedInMail are attached as files.
            addEmbeddedOrNonembeddedAttachments( emailAttachmentsList,
                                                 fullAttachmentDataForTickets,
                                                 att -> mailMetaData.getListOfReasWhoseTextIsUsedInMail()
                                                                    .contains( att.getStepId() ) && att.isEmbedded() );
        }

        // Runs for HTML and plain text alike, so files from the ticket are attached only when both
        // flags allow it.
        if( !mailMetaData.isBlackListedBecauseofSize() && mailMetaData.isSendAttachments() )
        {
            addExternalAttachments( emailAttachmentsList, fullAttachmentDataForTickets );
        }

        return emailText;
    }

    private void addExternalAttachments(
            List<MailAttachment> emailAttachmentsList,
            Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataForTickets )
    {
        // Embedded attachments are excluded here because they are added by the cid replacements or
        // by the plain-text branch.
        addEmbeddedOrNonembeddedAttachments( emailAttachmentsList, fullAttachmentDataForTickets, att -> !att.isEmbedded() );
    }

    private void addEmbeddedOrNonembeddedAttachments(
            List<MailAttachment> emailAttachmentsList,
            Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataForTickets,
            Predicate<AttachmentRow> filter )
    {
        for( Map.Entry<AttachmentRow, AttachmentFileRow> en : fullAttachmentDataForTickets.entrySet() )
        {
            AttachmentRow attachmentRow = en.getKey();
            AttachmentFileRow file = en.getValue();
            if( filter.test( attachmentRow ) )
            {
                // addToList receives false here, whereas both cid replacements pass true and use
                // its return value as the content id.
                PersistenceEntry attachmentFile = fileService.getAttachmentFile( file.getFilePath() );
                MailUtilities.addToList( attachmentFile, attachmentRow.getFileName(), false, emailAttachmentsList );
            }
        }
    }

    private String replaceEmbeddedImageUrlsWithOldPath(
            String emailText,
            List<MailAttachment> emailAttachmentsList,
            MailMetaData mailMetaData,
            Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataForTickets )
    {
        int start = 0;
        // Matches a value such as "/Attachments_12/3_photo.png": "/Attachments_", digits, a slash,
        // digits, an underscore and the rest.
        String regexForPathWithoutStepId = "/Attachments_\\d+/\\d+_.*";
        // After a replacement, start is not moved, because "cid:" now follows src=" and the same
        // spot no longer matches; every miss advances start by one, so the loop moves past it.
        while( ( start = emailText.indexOf( "src=\"/Attachments_", start ) ) > -1 )
        {
            // end is the closing quote of the attribute value, searched for after the fixed
            // 18-character prefix.
            int end = emailText.indexOf( '\"', start + 18 ); // 18 -> length of src="/Attachments_
            // Skipping the 5 characters of src=" leaves the value starting at "/Attachments_".
            String src = emailText.substring( start + 5, end );
            if( src.matches( regexForPathWithoutStepId ) )
            {
                // start + 17 points at the underscore of the prefix, so the next "/" is the one
                // after the digits; for src="/Attachments_12/3_photo.png" fileName becomes
                // "3_photo.png".
                int startFileName = emailText.indexOf( "/", start + 17 ) + 1;
                String fileName = emailText.substring( startFileName, end );
                AttachmentDescription description = new AttachmentDescription();
                // The description splits this prefixed name into the owner id, step id and file
                // name that are used to build the key below.
                description.setPrefixedNameWithExtension( fileName );
                AttachmentsServerPlugin.LOGGER.debug( "FOUND: " + fileName );
                try
                {
                    AttachmentKey key;
                    key = new AttachmentKey( AttachmentOwnerType.TicketAttachment, description.getOwnerId(),
                                             description.getStepId(), -1, description.getFileName() );
                    AttachmentFileRow file;
                    // The lookup only covers the attachments preloaded for this ticket; unlike the
                    // RESTful pass, this pass has no fallback to the service.
                    file = getAttachmentFile( key, fullAttachmentDataForTickets );
                    if( file != null )
                    {
                        PersistenceEntry attachmentFile = fileService.getAttachmentFile( file.getFilePath() );
                        // replace src by cid
                        emailText = emailText.substring( 0, start + 5 )
                                + "cid:"
                                + MailUtilities.addToList( attachmentFile, description.getFileName(), true,
                                                           emailAttachmentsList )
                                + emailText.substring( end );
                    }
                    else
                    {
                        AttachmentsServerPlugin.LOGGER.warn( "Attachment for Email not found: " + fileName );
                        // Without this step the same reference would be found again on every
                        // iteration and the loop would never end.
                        start++;
                    }
                }
                catch( IllegalArgumentException ex )
                {
                    AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( ex,
                                                                                       HelpDeskErrorCodes.ATTACHMENT_FILE_ERROR ) );
                    start++;
                    continue;
                }
            }
            else
            {
                AttachmentsServerPlugin.LOGGER.warn( "Attachment for Email not found: " + src );
                // The same one-character advance is needed here, since the unmatched reference
                // stays in the text.
                start++;
            }
        }
        return emailText;
    }

    private String replaceEmbeddedImageUrlsWithRestfulPath(
            String emailText,
            List<MailAttachment> emailAttachmentsList,
            MailMetaData mailMetaData,
            Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataForTickets )
    {
        // Applies to img src and a href values alike; the callback's return value replaces the
        // quoted value.
        return ImageReferenceReplacer.genericReplaceImageSources( emailText, src -> {
            if( !src.startsWith( "Attachments" ) )
            {
                // References that do not start with "Attachments" are returned unchanged.
                return src;
            }
            // Removes the prefix, then URL-decodes and then HTML-decodes the rest, e.g. "%20"
            // becomes a space and "&amp;" becomes "&".
            String fileName = src.substring( "Attachments".length() );
            fileName = EncodingFunctions.decodeUrlPath( fileName );
            fileName = StringFunctions.decodeHTML( fileName );

            try
            {
                AttachmentKey key;
                key = AttachmentFilePathBuilder.convertRestfulPathToKey( fileName );
                AttachmentFileRow file;
                file = getAttachmentFile( key, fullAttachmentDataForTickets );
                // Falls back to a service lookup by checksum and file length when the key is not
                // among the ticket's preloaded attachments.
                if( file == null )
                {
                    try
                    {
                        AttachmentRow ar = attachmentservice.getAttachment( key );
                        if( ar != null )
                        {
                            file = attachmentservice.getAttachmentFile( ar.getChecksum(), ar.getFileLength() );
                        }
                    }
                    catch( Exception ex )
                    {
                        // A failed lookup is only logged; file stays null, and the reference is
                        // then kept as it was.
                        AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( ex,
                                                                                           HelpDeskErrorCodes.MAIL_CREATION_ERROR ) );
                    }
                }
                if( file != null )
                {
                    PersistenceEntry attachmentFile = fileService.getAttachmentFile( file.getFilePath() );
                    // The id from addToList is URL-encoded because it is placed inside the
                    // attribute value.
                    return "cid:"
                            + EncodingFunctions.encodeUrlPath( MailUtilities.addToList( attachmentFile,
                                                                                        key.getFileName(), true,
                                                                                        emailAttachmentsList ) );
                }

                AttachmentsServerPlugin.LOGGER.warn( "Attachment for Email not found: " + fileName );
                return src;
            }
            catch( IllegalArgumentException ex )
            {
                AttachmentsServerPlugin.LOGGER.warn( ex );
                return src; // if path has illegal format, just take the url
            }
        } );
    }

    /**
     * Linear search that returns the file of the first row whose equals accepts the key, or null
     * when no row does.
     */
    private AttachmentFileRow getAttachmentFile( AttachmentKey key,
                                                 Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataForTickets )
    {
        for( Map.Entry<AttachmentRow, AttachmentFileRow> en : fullAttachmentDataForTickets.entrySet() )
        {
            if( en.getKey().equals( key ) )
            {
                return en.getValue();
            }
        }
        return null;
    }

}
