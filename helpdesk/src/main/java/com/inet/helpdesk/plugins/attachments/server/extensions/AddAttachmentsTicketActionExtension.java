/*
 * Adds uploaded attachments to a step while it is being created. beforeCreate handles the first
 * step of a new ticket and extendTicketAction handles the step of a ticket action, and both lead
 * into addAttachmentsToStep. That method stores the files through TicketAttachmentAdder and takes
 * over any rewritten step text. For the manual add-attachment action it also fills the step
 * description with the file names. It then converts external images in HTML text into attachments,
 * and finally sets the ticket's attachments flag if a non-embedded file was added. The attachment
 * list is fixed when the extension is constructed.
 */
package com.inet.helpdesk.plugins.attachments.server.extensions;

import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.utils.StringConcatenator;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.shared.http.upload.AttachmentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Extension that adds attachments to the new reastep
 */
public class AddAttachmentsTicketActionExtension implements TicketActionExtension, CreateTicketExtension {

  private TicketAttachmentAdder adder = new TicketAttachmentAdder();

  /**
   * Empty when no extension data was given; otherwise whatever the extension data returns.
   */
  private final List<LargeContent> attachments;

    public AddAttachmentsTicketActionExtension(@Nullable AddAttachmentsExtensionData extensionData) {
      if (extensionData == null) {
        attachments = Collections.emptyList();
      } else {
        attachments = extensionData.getAttachments();
      }
    }

    @Override
    public void extendTicketAction(ActionVO action, OperationChangedTicket ticket,
                                   OperationNewReaStep reaStep, TicketSubOperations operations)
    {
      addAttachmentsToStep(ticket, reaStep, action);
    }

    @Override
    public void beforeCreate(OperationChangedTicket newTicket, OperationNewReaStep anfrageStep,
                             TicketSubOperations operations)
    {
      // Null as the action skips the file-name description branch, which only applies to the
      // manual add-attachment action.
      addAttachmentsToStep(newTicket, anfrageStep, null);
    }

  /**
   * Adds the attachments to the reastep and ticket
   *
   * @param ticket the ticket operation
   * @param reaStep the step operation
   * @param action only relevant if step should be added for an action (<code>null</code> for new
   *          ticket)
   */
  private void addAttachmentsToStep(OperationChangedTicket ticket, OperationNewReaStep reaStep,
                                       @Nullable ActionVO action)
    {
      int ticketID = ticket.getTicketId();
      int reaStepID = reaStep.getReaStepId();
      MutableReaStepText text = reaStep.getText();

      // Only plain attachments set this; embedded content alone never turns the ticket's
      // attachments flag on.
      boolean addedNonEmbeddedAtts = false;

      if (!attachments.isEmpty()) {
        // Filled by the adder with the names it stored, and used below for the step description.
        List<String> addedAttachmentFileNames = new ArrayList<String>();

        String resultingStepContent = adder.addAttachmentsToTicket(
            ticketID, reaStepID, text.getText(), attachments, addedAttachmentFileNames);

        // A null result means the adder left the step text as it was.
        if(resultingStepContent != null) {
          text.setText(resultingStepContent);
        }

        // This checks the requested list, not what the adder reported.
        if (attachments.stream().anyMatch(lc -> lc.getContentType() == AttachmentType.Attachment)) {
          addedNonEmbeddedAtts = true;
        }

        //for "add attachment" actions, show all attachments in step description
        if (action != null && action.getId() == Actions.AKTION_ANLAGE_MANUELL_HINZUGEFUEGT) {
          String allAttFileNames =
              addedAttachmentFileNames.stream().collect(Collectors.joining(", "));

          String stepDesc = allAttFileNames;
          // This is the description field limit. Example: 30 names of 10 characters joined by ", "
          // give 30*10+29*2 = 358 characters. That exceeds 255, so the description is shortened by
          // StringConcatenator and the full list replaces the step text.
          int maxDescLength = 255;
          if (stepDesc.length() > maxDescLength) {
            stepDesc = StringConcatenator.concatAndShortenIfNeeded(addedAttachmentFileNames,
                maxDescLength);
            text.setText(allAttFileNames); //show full list of attachments in step
          }
          reaStep.getFields().put(ReaStepVO.FIELD_DESC, stepDesc);
        }
      }

      // This also runs when there were no attachments. It works on the text as left by the steps
      // above, so their rewrites are kept.
      if (!text.getText().isEmpty() && text.hasHtmlContent()) {

        String updatedStepContent =
            adder.convertExternalImagesToAttachments(ticketID, reaStepID, text.getText());

        if(updatedStepContent != null) {
          text.setText(updatedStepContent);
        }
      }

      // Passing true sets the flag on the ticket and, for a bundle slave, on its master as well.
      if(addedNonEmbeddedAtts) {
        AddOrDeleteAttachmentActionExtensionFactory.updateAttachmentFlagForBundle(true, ticket);
      }
    }
}
