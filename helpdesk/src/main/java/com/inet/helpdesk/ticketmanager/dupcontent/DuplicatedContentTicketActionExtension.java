/*
 * Marks the ranges of a ticket step's text that repeat text from earlier steps of the same ticket.
 * On each action it checks the edited step, when one is given, and the newly added step. The
 * comparison texts are stored steps with text plus steps added in this operation, in both cases
 * only those with a lower id, and they are passed lazily to DuplicateContentFinder. When the
 * attachments plugin is loaded, IMAGE_NORMALIZER reduces image sources to an attachment
 * fingerprint, so one image under different URLs compares equal. The found ranges, or an empty
 * list, are stored on the step text.
 */
package com.inet.helpdesk.ticketmanager.dupcontent;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.ServerPluginManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class DuplicatedContentTicketActionExtension implements TicketActionExtension {
    /**
     * Set once by the static initializer below.
     */
    public static Function<String,String> IMAGE_NORMALIZER;

    static {
        if( ServerPluginManager.getInstance().isPluginLoaded("attachments") ) {
            // attachment classes are only referenced from this inner class
            new Runnable() {
                @Override
                public void run() {
                    AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
                    // The key is "image" followed by the checksum and file length; the URL-decoded
                    // path is tried first, then the raw source.
                    IMAGE_NORMALIZER = src -> {
                        try {
                            AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey(EncodingFunctions.decodeUrlPath(src));
                            AttachmentRow attachment = attachmentService.getAttachment(key);
                            if (attachment == null) {
                                key = AttachmentFilePathBuilder.convertRestfulPathToKey(src);
                                attachment = attachmentService.getAttachment(key);
                            }
                            return "image" + attachment.getChecksum() + attachment.getFileLength();
                        } catch (Exception e) {
                            return src;
                        }
                    };
                }
            }.run();
        }
        else {
            // Without the plugin, image sources are compared as written.
            IMAGE_NORMALIZER = src -> src;
        }
    }

    private ExtensionArguments.EditReastepTextActionExtensionData data;

    DuplicatedContentTicketActionExtension( ExtensionArguments.EditReastepTextActionExtensionData data ) {
        this.data = data;
    }

    @Override
    public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep, TicketSubOperations operations ) {

        // Edit case: the changed step is checked first, and when its text exists, the new step is
        // processed afterwards as well.
        if (data != null) {
            OperationChangedReaStep changeReaStep = ticket.changeReaStep(data.getChangedReaStepID());

            int currentReaStepID = data.getChangedReaStepID();
            MutableReaStepText stepText = changeReaStep.getText();
            if (stepText != null) {
                findAndSaveDuplicates(currentReaStepID, ticket, stepText, operations);
            }
            else {
                // If the edited step has no text, the new step is not checked either.
                return;
            }
        }

        MutableReaStepText stepText = reaStep.getText();
        String text = stepText.getText();
        // An empty new step has nothing to mark.
        if( text.isEmpty() ) {
            return;
        }

        int currentReaStepID = reaStep.getReaStepId();
        findAndSaveDuplicates(currentReaStepID, ticket, stepText, operations);

    }

    private void findAndSaveDuplicates(int currentReaStepID, OperationChangedTicket ticket, @Nonnull MutableReaStepText stepText, TicketSubOperations operations) {
        TicketReaderForSystem reader = TicketManager.getReaderForSystem();
        Stream<IdContent> stream1;
        // A new ticket has no stored steps, so only steps added in this operation are compared.
        if (ticket.isNew()) {
        stream1 = null;
        } else {
            // Only steps with a lower id count as sources, so a step is marked as repeating older
            // text, never the reverse. Each step text is loaded through the reader only when the
            // finder pulls it from the iterator.
            stream1 = operations.getReaStepsForTicket(ticket.getTicketId(), BundleStepsFilter.WITH_BUNDLE_STEPS).stream()
                                                                                 .filter(step -> step.hasText()
                                                                                         && step.getID() < currentReaStepID)
                                                                                 .map(step -> {
                                                                                     int id = step.getID();
                                                                                     ReaStepTextVO vo = reader.getReaStepText(id);
                                                                                     return new IdContent(id, vo.getText(),
                                                                                                          vo.hasHtmlContent());
                                                                                 });
        }
        // Steps added in this same operation are read from the in-memory step objects rather than
        // through the reader.
        Stream<IdContent> stream2 = ticket.getAddedReaSteps().stream()
                                          .filter(step -> step.getReaStepId() < currentReaStepID)
                                          .map(step -> {
                                              int id = step.getReaStepId();
                                              MutableReaStepText text = step.getText();
                                              return new IdContent(id, text.getText(), text.hasHtmlContent());
                                          });
        Stream<IdContent> stream;
        if (stream1 == null) {
            stream = stream2;
        }
        else {
            stream = Stream.concat(stream1, stream2);
        }
        Iterator<IdContent> it = stream.iterator();
        List<DuplicateRange> duplicateRanges = new DuplicateContentFinder().findDuplicatePositions(stepText.getText(),
                                                                                        stepText.isHtml(),
                                                                                        it,
                                                                                        IMAGE_NORMALIZER);
        // The finder returns null when nothing matched, so an empty list is stored instead.
        stepText.setDuplicatedContent(duplicateRanges==null ? Collections.emptyList() : duplicateRanges);
    }
}
