/*
 * Applies a form to a ticket as an extension of a ticket action. The factory joins in only when
 * the action's arguments carry form data. The inner extension then tags the new step with the form
 * ID and with its own step ID as group. It either runs the form's stored action as a nested
 * action, or, when there is none, just sets the step text. Afterward it creates field change steps
 * and, if the form carries one, edits the text of the ticket's initial step.
 */
package com.inet.helpdesk.plugins.forms.server.internal;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.plugins.forms.ReaStepFieldFormId;
import com.inet.helpdesk.shared.model.Status;
import com.inet.usersandgroups.api.user.UserAccountScope;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension to apply the action of a form
 */
public class ApplyFormActionExtension implements TicketActionExtensionFactory {

  @Nullable
  @Override
  public TicketActionExtension createIfApplicable(//
                                                  @Nonnull OperationChangedTicket ticket, //
                                                  @Nonnull ActionVO action, //
                                                  @Nonnull ExtensionArguments arguments, //
                                                  @Nonnull MutableReaStepData reaStepFields) {
    // Returning null means the action gets no form extension, so only actions started with
    // EXTARG_FORM_DATA are affected.
    if (arguments.containsExtArg(FormsManagerImpl.EXTARG_FORM_DATA)) {
      return new Extension(arguments.get(FormsManagerImpl.EXTARG_FORM_DATA));
    }
    return null;
  }

  private class Extension implements TicketActionExtension {

    /**
     * Form data taken from the action's arguments; it decides which of the two branches below
     * runs.
     */
    private FormExtensionData formExtensionData;

    private Extension(FormExtensionData formExtensionData) {
      this.formExtensionData = formExtensionData;
    }

    @Override
    public void extendTicketAction(ActionVO applyAction, OperationChangedTicket ticket, OperationNewReaStep reaStep,
                                   TicketSubOperations operations) {
      // The grouping data pairs the form ID with this step's own ID as group, so steps made by the
      // nested action can be grouped under the form's step.
      MutableReaStepData groupingData = MutableReaStepData.ofSingle(ReaStepFieldFormId.INSTANCE,
              formExtensionData.getForm().getId());
      groupingData.put(ReaStepVO.FIELD_GROUP_REASTEP, reaStep.getReaStepId());
      reaStep.getFields().putAll(groupingData);

      // Both resources close at the end of the block, so the privileged scope and the extra step
      // data last only for the nested work.
      try (UserAccountScope scope = UserAccountScope.createPrivileged();
           WithAdditionalReaStepData withData = WithAdditionalReaStepData.create(groupingData)) {
        ActionVO action = formExtensionData.getAction();

        if (action != null) {
          // The copy keeps the pending field changes and hands them to the nested action through
          // EXTARG_TICKET_DATA, while the loop clears them from the outer ticket data.
          MutableTicketData data = ticket.getNewTicketData().copy();
          ticket.getNewTicketData().getIncludedFields().forEach(f -> ticket.getNewTicketData().remove(f));
          ExtensionArguments extArgs = ExtensionArguments.copyOf(formExtensionData.getArguments());
          extArgs.put(ExtensionArguments.EXTARG_TICKET_DATA, data);

          // Escalation data for the changed resource is added only for action IDs 6 or 8, and only
          // when a resource is set.
          if (formExtensionData.getChangedResource() != null && (action.getId() == 6 || action.getId() == 8)) {
            ExtensionArguments.ResourceActionExtensionData extData = ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket(
                    formExtensionData.getChangedResource(), true);
            extArgs.put(ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, extData);
          }

          MutableReaStepData reaStepData = new MutableReaStepData();

          // With effort above zero, the duration moves to the nested action's step data, and this
          // step's field gets a value built from the current time.
          if (reaStep.getFields().get(ReaStepVO.FIELD_PROCESSING_TIME).getEffortInMin() > 0) {
            ProcessingTime duration = reaStep.getFields().get(ReaStepVO.FIELD_PROCESSING_TIME);
            reaStep.getFields().put(ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of(System.currentTimeMillis()));
            reaStepData.put(ReaStepVO.FIELD_PROCESSING_TIME, duration);
          }

          // A form run from anywhere other than a ticket list marks the nested action as an
          // implicit auto action.
          if (!formExtensionData.isFromTicketList()) {
            extArgs.put(ExtensionArguments.EXTARG_IMPLICIT_AUTO_ACTION, Boolean.TRUE);
          }

          operations.applyActionWithChecks(ticket, reaStepData, //
                  formExtensionData.getText().toVO(), action, extArgs, true);
        } else {
          // Without an action, closed or deleted tickets are refused with an IllegalStateException
          // carrying the ticket ID.
          if (Status.isClosedOrDeletedStatus(ticket.getAttributeValue(Tickets.ATTRIBUTE_STATUS_ID))) {
            throw new IllegalStateException(Tickets.MSG.getMsg("actionchecker.ticketNotOpen", ticket.getTicketId()));
          }

          // An empty form text leaves the step's existing text in place.
          if (!formExtensionData.getText().getText().isEmpty()) {
            reaStep.setText(formExtensionData.getText());
          }
        }

        // Runs after either branch, so field changes made by the form still produce their steps.
        ticket.createFieldChangeReaStepsIfNeeded(null);

        // The edit targets the initial step, whose ID comes from the ticket's attribute.
        if (formExtensionData.getTicketText() != null) {
          operations.applyActionEditReaStepText(ticket,
                  ExtensionArguments.ofSingleArg(ExtensionArguments.EXTARG_CHANGED_REA_STEP,
                          ExtensionArguments.EditReastepTextActionExtensionData.create(
                                  ticket.getAttributeValue(Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID),
                                  formExtensionData.getTicketText())));
        }
      }
    }
  }
}
