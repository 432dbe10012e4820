package com.inet.helpdesk.plugins.attachments.server.extensions;

import com.inet.editor.HtmlConverter;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdderImpl;
import com.inet.helpdesk.plugins.attachments.server.TicketAttachmentService;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * When a {@link TicketExtension} wants to add attachments to an
 * existing ticket with this adder class we can do that. But this adder is also
 * responsible for other things. It can also take a HTML text with embedded images
 * and convert this to real file attachments. This is mostly used in mail replies where
 * the embedded images are directly added to the replied from a mail program.
 */
public class TicketAttachmentAdder {


    /**
     * Adds the given attachments to the given ticket. It also takes the current
     * text of the step. If the text contains embedded attachment data, then they are
     * replaced with real reference to the added attachments. In that case the
     * new text is returned. Otherwise <code>null</code> is returned and the step text should
     * not be changed. Added attachments have the given step id and are linked to
     * the given ticket.
     * <p>
     * If the given step content contains embedded images, then they are extracted
     * from the embedded date and converted to real attachments.
     * @param ticketId The ticket id of the ticket in which the attachments are added.
     * @param stepId   The step id of the new or changed ticket step.
     * @param stepContent The content text of the step into which the attachments are added.
     *                    The text can also contain compact data of base 64 embedded
     *                    images.
     * @param attachments The attachments that should be added.
     * @param addedAttachmentFileNames This list is filled with the name of added
     *                                 attachments during the call.
     * @return A new text that should replace the old step content. Or <code>null</code>
     *         if no replacement should be done.
     * @throws PersistenceException if adding throws an exception an transformed to a
     *                              persistence exception.
     */
    public String addAttachmentsToTicket( int ticketId, int stepId, String stepContent,
                                          List<LargeContent> attachments,
                                          List<String> addedAttachmentFileNames ) {
        // The cast requires the instance registered for TicketAttachmentProvider to be a
        // TicketAttachmentService, otherwise a ClassCastException is thrown before any file is
        // stored.
        TicketAttachmentService service = ( TicketAttachmentService )ServerPluginManager
                .getInstance().getSingleInstance( TicketAttachmentProvider.class );
        // Maps the part name of each embedded image to the RESTful path of its stored file. The
        // same map is passed twice to the HTML converter so the embedded references in the text
        // point to the stored attachments.
        Map<String,String> imageMap = new HashMap<String,String>();
        for( LargeContent att : attachments ) {
            // Signature and Unknown parts are never stored, never listed in
            // addedAttachmentFileNames and never put in the image map.
            if( att.getContentType() == AttachmentType.Signature
                || att.getContentType() == AttachmentType.Unknown ) {
                continue;
            }
            AttachmentDescription desc = new AttachmentDescription();
            desc.setFileName( att.getName() );
            // A last-modified value of zero or less counts as unset and is replaced by the current
            // time.
            desc.setLastModified( att.getLastModified() > 0 ? att.getLastModified()
                                                           : System.currentTimeMillis() );
            desc.setOwnerId( ticketId );
            desc.setStepId( stepId );

            InputStream fin = null;
            try {
                fin = att.getContent();
                // A missing stream is turned into an IOException so it takes the same path as a
                // failing store and aborts the whole call with a PersistenceException. Files
                // stored in earlier iterations are not removed here.
                if( fin == null ) {
                    throw new IOException(
                                           "Could not get input stream of attachment with name \""
                                                   + att.getName() + "\"" );
                }
                // The returned description replaces the local one, so the recorded file name and
                // path are those of the stored file.
                desc = service.addFile( desc, fin, att.getContentType() );
                if( att.getContentType() == AttachmentType.EmbeddedImage ) {
                    // The key is the original part name, which is what the step text refers to.
                    // With duplicate names, the later entry overwrites the earlier one.
                    imageMap.put( att.getName(), desc.getRESTfulFilePath() );
                }
                addedAttachmentFileNames.add( desc.getFileName() );
            } catch( IOException exc ) {
                throw new PersistenceException( exc );
            } finally {
                // The stream is closed in every case, also after an exception. A failing close is
                // ignored so it cannot hide the stored result or the original exception.
                if( fin != null ) {
                    try {
                        fin.close();
                    } catch( IOException exc ) {
                        // ignore
                    }
                }
            }
        }

        // Only embedded images require the text to be rewritten. With plain attachments alone,
        // null is returned and the caller keeps the step text unchanged.
        if( imageMap.size() > 0 ) {
            return HtmlConverter.getCompactHtmlText( stepContent, imageMap, imageMap, null, false );
        }
        return null;
    }

    /**
     * Adds the given attachments to the given ticket. It also takes the current
     * text of the step. If the text contains embedded attachment data, then they are
     * replaced with real reference to the added attachments. In that case the
     * new text is returned. Otherwise <code>null</code> is returned and the step text should
     * not be changed. Added attachments have the given step id and are linked to
     * the given ticket.
     * <p>
     * If the given step content contains embedded images, then they are extracted
     * from the embedded date and converted to real attachments.
     * @param ticketId The ticket id of the ticket in which the attachments are added.
     * @param stepId   The step id of the new or changed ticket step.
     * @param stepContent The content text of the step into which the attachments are added.
     *                    The text can also contain compact data of base 64 embedded
     *                    images.
     * @param attachments The attachments that should be added.
     * @return A new text that should replace the old step content. Or <code>null</code>
     *         if no replacement should be done.
     * @throws PersistenceException if adding throws an exception an transformed to a
     *                              persistence exception.
     */
    public String addAttachmentsToTicket( int ticketId, int stepId, String stepContent,
                                          List<LargeContent> attachments ) {
        // Overload for callers that do not need the added file names; they are collected into a
        // list that is discarded.
        return addAttachmentsToTicket( ticketId, stepId, stepContent, attachments, new ArrayList<>() );
    }

    /**
     * This method does the same as 
     * {@link #addAttachmentsToTicket(int, int, String, List)} but
     * it works for external images that should be downloaded and
     * converted to attachments. This is mostly used in mail replies where
     * a mail agent has images with an URL link instead of directly
     * embedded images.
     * @param ticketId The ticket id of the ticket in which the attachments are added.
     * @param stepId   The step id of the new or changed ticket step.
     * @param stepContent The content text of the step to look for images to download.
     * @return A new text to replace the old step content. image URLs have replaced
     *         with the links to the added attachments inside the ticket or simple
     *         <code>null</code> on error.
     */
    public String convertExternalImagesToAttachments( int ticketId, int stepId, String stepContent ) {
        // Both services are looked up on every call, and a new adder is built from them each time.
        ServerPluginManager spm = ServerPluginManager.getInstance();
        AttachmentService attService = ( AttachmentService )spm
                .getSingleInstance( AttachmentService.class );
        TicketAttachmentService ticketAttService = ( TicketAttachmentService )spm
                .getSingleInstance( TicketAttachmentProvider.class );
        ExternalImageAttachmentAdderImpl adder = new ExternalImageAttachmentAdderImpl(attService, ticketAttService);
        // A null result means the step text must be left as it is.
        return adder.convertExternalImagesToAttachments( AttachmentOwnerType.TicketAttachment, ticketId, stepId,
                                                   stepContent );
    }
}
