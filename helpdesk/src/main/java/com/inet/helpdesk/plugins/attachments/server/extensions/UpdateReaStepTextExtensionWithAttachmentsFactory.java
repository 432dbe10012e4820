package com.inet.helpdesk.plugins.attachments.server.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateReaStepTextExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.shared.http.upload.AttachmentType;

import java.util.Collections;
import java.util.List;

/**
 * This factory creates the {@link TicketActionExtension} for changing
 * step text and it adds handling for the attachment add arguments.
 */
public class UpdateReaStepTextExtensionWithAttachmentsFactory implements TicketActionExtensionFactory {

    private TicketAttachmentAdder adder;

    /**
     * Creates a new factory for a {@link UpdateReaStepTextExtension},
     * but it also handles the attachments from the extension arguments.
     * Therefore we also need the TicketAttachmentAdder.
     */
    public UpdateReaStepTextExtensionWithAttachmentsFactory() {
        this.adder = new TicketAttachmentAdder();
    }

    @Override
    public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action,
                                                     ExtensionArguments arguments,
                                                     MutableReaStepData reaStepData ) {
        // A missing attachment argument becomes an empty list, so the step text extension still
        // runs for action -22 without any attachments.
        AddAttachmentsExtensionData extData = ( AddAttachmentsExtensionData )arguments
                .get( AttachmentsServerPlugin.EXTARG_ATTACHMENTS );
        // only for the action with the id -22
        if( action.getId() == Actions.AKTION_EDIT_REASTEP_TEXT ) {
            return new UpdateReaStepTextExtensionWithAttachments( arguments,
                                                                  extData == null
                                                                                  ? Collections
                                                                                          .emptyList()
                                                                                  : extData.getAttachments() );
        }
        // Null tells the caller that this factory does not apply to the action.
        return null;
    }

    /**
     * The {@link UpdateReaStepTextExtension} is an extension on a ticket action.
     * So if the action is the first support request (the creation of the ticket)
     * then the execution is not included.
     */
    public class UpdateReaStepTextExtensionWithAttachments
            extends
            UpdateReaStepTextExtensionFactory.UpdateReaStepTextExtension {

        /**
         * The list of attachments that should be added to the bundle.
         */
        private final List<LargeContent> attachments;

        /**
         * Creates a new {@link UpdateReaStepTextExtension} that also adds the
         * given attachments to the ticket.
         * @param arguments the extension arguments of the action.
         * @param attachments the attachments that should be added.
         */
        public UpdateReaStepTextExtensionWithAttachments( ExtensionArguments arguments,
                                                          List<LargeContent> attachments ) {
            super( arguments );
            this.attachments = attachments;
        }

        @Override
        public void extendTicketAction( ActionVO action, OperationChangedTicket ticket,
                                        OperationNewReaStep reaStep, TicketSubOperations operations ) {

            // The superclass must run first so that the changed step is already registered. The
            // last entry of getChangedReaSteps is taken as that step, so the list must not be
            // empty here.
            super.extendTicketAction( action, ticket, reaStep, operations );
            OperationChangedReaStep changedStep = ticket.getChangedReaSteps()
                    .get( ticket.getChangedReaSteps().size() - 1 );
            int ticketID = ticket.getOldTicket().get().getID();
            boolean addedNonEmbeddedAtts = false;
            if( !attachments.isEmpty() ) {
                String resultingStepContent = adder.addAttachmentsToTicket( ticketID, stepId,
                                                                            changedStep.getText()
                                                                                    .getText(),
                                                                              attachments );
                // Null means no embedded image was rewritten, so the text of the changed step
                // stays as it is.
                if( resultingStepContent != null ) {
                    changedStep.getText().setText( resultingStepContent );
                }
                // Only plain Attachment parts set the bundle flag; embedded images alone do not.
                if (attachments.stream().anyMatch( lc -> lc.getContentType() == AttachmentType.Attachment )) {
                    addedNonEmbeddedAtts = true;
                }
            }
            // External image URLs are converted in newText, not in the changed step text. Empty
            // text and text without HTML content are skipped.
            if( !newText.getText().isEmpty() && newText.hasHtmlContent() ) {
                String updatedStepContent = adder.convertExternalImagesToAttachments( ticketID, stepId,
                                                                                      newText.getText() );
                if( updatedStepContent != null ) {
                    newText.setText( updatedStepContent );
                }
            }
            // The flag is updated last, after all files have been stored.
            if (addedNonEmbeddedAtts) {
                AddOrDeleteAttachmentActionExtensionFactory.updateAttachmentFlagForBundle( true, ticket );
            }
        }
    }
}
