/*
 * Turns attachment descriptions sent by a mobile client into stored ticket attachments, and can
 * remove a single attachment again. Both add methods first call
 * generateAttachmentsDataFromRequest. It pairs each description with a numbered multipart part of
 * the request and wraps that part in a LargeContent. The results are kept in a ClosableList, which
 * try-with-resources closes when the add ends. The deprecated method stores the files on a given
 * step through the attachment service and rewrites embedded image references in that step's text,
 * while addAttachmentsManuallyToTicket stores them through AttachmentsConnect.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.attachments.server.TicketAttachmentService;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

public class TicketAttachmentManipulator {

    /**
     * Adds the attachments to the given step of the ticket and replaces the embedded image references in the step text.
     */
    @Deprecated
    public List<AttachmentDescription> addAttachmentsToTicketWithoutReaStep( HttpServletRequest request,
                                                                              MobileRPCLocalization localization,
                                                                              int ticketId,
                                                                              int stepId,
                                                                              LargeContent[] attachments ) throws ServerDataException {

        // Looks up the attachment provider registered with the plugin manager. The cast below
        // requires it to be a TicketAttachmentService; any other implementation throws
        // ClassCastException there.
        TicketAttachmentProvider dataProvider = ServerPluginManager.getInstance().getSingleInstance( TicketAttachmentProvider.class);


        // Maps the name of each embedded image to the RESTful path of its stored copy, for the
        // step text rewrite below.
        Map < String, String > imageMap = new HashMap<> ();

        // try-with-resources closes the content of every collected attachment on every exit,
        // including the early return and exceptions.
        try (ClosableList correctedLargeContents = generateAttachmentsDataFromRequest( request, localization, attachments)) {
            // The list is empty when every description is a Signature or Unknown entry, since
            // those are skipped; nothing is stored then.
            if( correctedLargeContents == null || correctedLargeContents.isEmpty() ) {
                return Collections.emptyList();
            }

            LargeContent[] attachmentsArray = correctedLargeContents.toArray(new LargeContent[0] );

            AttachmentDescription[] descriptionArray = ((TicketAttachmentService)dataProvider).addAttachmentsAndUpdateAttachmentFlagWithBackdoor(
                    ticketId,
                    stepId,
                    attachmentsArray
            );

            ArrayList<AttachmentDescription> descriptions = new ArrayList<>(descriptionArray.length);
            // Descriptions are paired with the uploaded contents by index, so this relies on the
            // service returning them in input order and count. A longer description array throws
            // IndexOutOfBoundsException.
            for (int i = 0; i < descriptionArray.length; i++) {
                AttachmentDescription desc = descriptionArray[i];
                LargeContent att = correctedLargeContents.get(i);
                if (att.getContentType() == AttachmentType.EmbeddedImage) {
                    imageMap.put(att.getName(), desc.getRESTfulFilePath());
                }
                descriptions.add(desc);
            }

            // The step text is only touched when at least one embedded image was stored and stepId
            // is not -1.
            if (imageMap.size() > 0 && stepId != -1) {
                TicketReader ticketReader = TicketManager.getReader();
                ReaStepTextVO textVO = ticketReader.getReaStepText(stepId);
                if (textVO != null) {
                    // The text update needs the backdoor manipulator, which skips server option
                    // checks. With any other manipulator the text stays unchanged and only a
                    // warning is logged.
                    if (TicketManager.getManipulator() instanceof TicketManipulatorBackdoor) {
                        String updatedText = HtmlConverter.getCompactHtmlText(textVO.getText(), imageMap);
                        // The rewritten text keeps the HTML flag of the original step text.
                        ReaStepTextVO updatedTextVO = ReaStepTextVO.of(updatedText, textVO.hasHtmlContent());
                        TicketManipulatorBackdoor backdoor = (TicketManipulatorBackdoor) TicketManager.getManipulator();
                        backdoor.updateReaStepTextWithoutCheckingServerOptions(stepId, updatedTextVO);
                    } else {
                        HDLogger.warn( String.format( "Could not update text of rea step with ID \"%d\" that belongs to ticket with ID \"%d\".", stepId, ticketId ) );
                    }
                }
            }
            return descriptions;
        } catch (IOException e) {
            throw new ServerDataException( e );
        }
    }

    /**
     * Stores the uploads as ticket attachments through AttachmentsConnect, passing -1 as the step
     * argument. attachments must not be null, because generateAttachmentsDataFromRequest reads its
     * length.
     */
    public void addAttachmentsManuallyToTicket(HttpServletRequest request, MobileRPCLocalization localization, int ticketId, LargeContent[] attachments) throws ServerDataException {
        try (ClosableList correctedLargeContents = generateAttachmentsDataFromRequest(request, localization, attachments)) {
            AttachmentsConnect connector = ServerPluginManager.getInstance().getSingleInstance(AttachmentsConnect.class);
            connector.addAttachments(AttachmentOwnerType.TicketAttachment, ticketId, -1, correctedLargeContents.toArray(new LargeContent[correctedLargeContents.size()]));
        } catch (IOException e) {
            throw new ServerDataException( e );
        }
    }

    /**
     * ArrayList of LargeContent that works with try-with-resources. close closes the content of
     * each element and ignores its IOException, so one failing stream does not leave the others
     * open.
     */
    private class ClosableList extends ArrayList<LargeContent> implements Closeable {

        public ClosableList (int initialCapacity) {
            super(initialCapacity);
        }

        @Override
        public void close() throws IOException {
            this.forEach(lc -> {
                try {
                    lc.getContent().close();
                } catch (IOException e) {
                    // NOP
                }
            });
        }
    }

    /**
     * Builds one LargeContent per usable description, reading the data from the part named
     * "attachment" plus the description's position. The counter also advances for skipped
     * Signature and Unknown entries, so numbering follows the original array: for [Signature,
     * EmbeddedImage] the image is read from attachment1. A part that is missing or cannot be read
     * raises a translated ClientMessageException.
     */
    private ClosableList generateAttachmentsDataFromRequest(HttpServletRequest request, MobileRPCLocalization localization, LargeContent[] attachments) throws IOException {
        ClosableList newLCs = new ClosableList( attachments.length );
        int attachmentNumber = 0;
        for (LargeContent att : attachments) {
            if( att.getContentType() == AttachmentType.Signature || att.getContentType() == AttachmentType.Unknown ) {
                attachmentNumber++;
                continue;
            }

            Part f = null;
            try {
                f = request.getPart("attachment" + (attachmentNumber++));
            } catch (IOException | ServletException e) {
                // if there is a problem with upload then f will remain null, and throws ClientMessageException in the next step
            }

            if (f == null) {
                throw new ClientMessageException(localization.getTranslation("error.attachment_not_sent"), true);
            }
            // f is assigned twice, so it is copied into a variable that is not reassigned, because
            // the anonymous class below can only capture effectively final locals.
            Part ff = f ;
            LargeContent newLC = new LargeContent( new LargeContent.InputStreamProvider() {
                @Override
                public InputStream getStream() {
                    // Opens a new stream from the part on each call. An IOException becomes
                    // UncheckedIOException because getStream cannot declare it.
                    try {
                        return ff.getInputStream() ;
                    } catch (IOException e) {
                        throw new UncheckedIOException( e );
                    }
                }

                @Override
                public long getSize() {
                    return ff.getSize() ;
                }
            });

            // Name, content type and modification time are copied from the client's description,
            // while content and size come from the part.
            newLC.setName( att.getName() );
            newLC.setContentType( att.getContentType() );
            newLC.setLastModified( att.getLastModified() );
            newLCs.add( newLC );
        }

        return newLCs ;
    }

    /**
     * Deletes one attachment matched by ticket id, step id and file name through the
     * TicketAttachmentProvider. An IOException or IllegalArgumentException from the delete is
     * rethrown as ServerDataException.
     */
    public void removeAttachmentFromTicket(int ticketID, int stepId, String name) throws ServerDataException {

        TicketAttachmentProvider dataProvider = ServerPluginManager.getInstance().getSingleInstance( TicketAttachmentProvider.class);
        List<AttachmentDescription> toDelete = new ArrayList<>();
        AttachmentDescription attachmentDescription = new AttachmentDescription();
        attachmentDescription.setOwnerId( ticketID );
        attachmentDescription.setStepId( stepId );
        attachmentDescription.setFileName(name);
        toDelete.add(attachmentDescription);

        try {
            dataProvider.deleteAttachments(toDelete);
        } catch (IOException | IllegalArgumentException e) {
            throw new ServerDataException(  e );
        }

    }
}
