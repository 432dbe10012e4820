/*
 * Tags the reastep of a ticket action with the applied form and, if the form names one, runs a
 * follow-up action as a sub-operation. The factory returns an extension only when the extension
 * arguments carry form data under FormsManagerImpl.EXTARG_FORM_DATA; otherwise it returns null and
 * nothing is added. The extension builds grouping data, then works inside a privileged user scope
 * with that data attached. There it either hands the pending ticket changes to the follow-up
 * action or, with no action, only sets the reastep text. Both paths then create field change
 * reasteps and may rewrite the initial reastep text.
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

public class ApplyFormActionExtension implements TicketActionExtensionFactory {

    /**
     * Returns null when the arguments hold no form data, so the action runs without this
     * extension.
     */
    @Override
    public @Nullable TicketActionExtension createIfApplicable(@Nonnull OperationChangedTicket changedTicket,
                                                              @Nonnull ActionVO action,
                                                              @Nonnull ExtensionArguments args,
                                                              @Nonnull MutableReaStepData reaStepFields) {
        if (args.containsExtArg(FormsManagerImpl.EXTARG_FORM_DATA)) {
            return new Extension(args.get(FormsManagerImpl.EXTARG_FORM_DATA));
        }
        return null;
    }

    /**
     * Holds the form data of a single action; each matching call of createIfApplicable makes a new
     * instance.
     */
    private class Extension implements TicketActionExtension {

        private FormExtensionData formExtensionData;

        private Extension(FormExtensionData formExtensionData) {
            this.formExtensionData = formExtensionData;
        }

        @Override
        public void extendTicketAction(ActionVO action,
                                       OperationChangedTicket changedTicket,
                                       OperationNewReaStep reaStep,
                                       TicketSubOperations subOperations) {
            // The grouping data holds the form id and a group id. It is written to this reastep's
            // fields and also passed to WithAdditionalReaStepData for the whole try block.
            MutableReaStepData groupingData =
                    MutableReaStepData.ofSingle(ReaStepFieldFormId.INSTANCE, formExtensionData.getForm().getId());
            // The group id is the reastep's own id, so this step's id is the key that ties it to
            // the other steps.
            groupingData.put(ReaStepVO.FIELD_GROUP_REASTEP, reaStep.getReaStepId());
            reaStep.getFields().putAll(groupingData);
            // Try-with-resources closes withData first and then the privileged scope, also when an
            // exception is thrown inside.
            try (UserAccountScope scope = UserAccountScope.createPrivileged();
                 WithAdditionalReaStepData withData = WithAdditionalReaStepData.create(groupingData)) {
                ActionVO applyAction = formExtensionData.getAction();
                if (applyAction != null) {
                    // The ticket changes are copied before they are removed from the operation's
                    // new ticket data. They then reach the follow-up action only through
                    // EXTARG_TICKET_DATA.
                    MutableTicketData ticketData = changedTicket.getNewTicketData().copy();
                    changedTicket.getNewTicketData().getIncludedFields().forEach(f -> changedTicket.getNewTicketData().remove(f));
                    ExtensionArguments extArgs = ExtensionArguments.copyOf(formExtensionData.getArguments());
                    extArgs.put(ExtensionArguments.EXTARG_TICKET_DATA, ticketData);
                    // Resource escalation data is added only when a changed resource is set and
                    // the action id is 6 or 8.
                    if (formExtensionData.getChangedResource() != null && (applyAction.getId() == 6 || applyAction.getId() == 8)) {
                        ExtensionArguments.ResourceActionExtensionData extData =
                                ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket(
                                        formExtensionData.getChangedResource(), true);
                        extArgs.put(ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, extData);
                    }
                    MutableReaStepData reaStepData = new MutableReaStepData();
                    // Booked effort moves to the follow-up action's reastep. For example, with 15
                    // minutes the sub-action's step gets that duration, while this step keeps only
                    // ProcessingTime.of with the current time.
                    if(reaStep.getFields().get(ReaStepVO.FIELD_PROCESSING_TIME).getEffortInMin() > 0){
                        ProcessingTime duration = reaStep.getFields().get(ReaStepVO.FIELD_PROCESSING_TIME);
                        reaStep.getFields().put(ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of(System.currentTimeMillis()));
                        reaStepData.put(ReaStepVO.FIELD_PROCESSING_TIME,duration);
                    }
                    // The form's own reastep fields are added after any moved processing time.
                    reaStepData.putAll(formExtensionData.getActionReaStepData());
                    // Actions that did not come from the ticket list are marked as implicit auto
                    // actions.
                    if (!formExtensionData.isFromTicketList()) {
                        extArgs.put(ExtensionArguments.EXTARG_IMPLICIT_AUTO_ACTION, Boolean.TRUE);
                    }
                    // An action whose status is EMAIL_GESENDET gets the SEND_ONLY answer mode.
                    if (applyAction.getStatusID() == Status.EMAIL_GESENDET) {
                        extArgs.put(ExtensionArguments.EXTARG_APPLY_ANSWER,
                                ExtensionArguments.AdditionalEmailAction.SEND_ONLY);
                    }
                    subOperations.applyActionWithChecks(changedTicket, reaStepData, formExtensionData.getText().toVO(), applyAction, extArgs, true);
                } else {
                    // Without an action, a closed or deleted ticket is rejected with the localized
                    // "actionchecker.ticketNotOpen" message.
                    if (Status.isClosedOrDeletedStatus(changedTicket.getAttributeValue(Tickets.ATTRIBUTE_STATUS_ID))) {
                        throw new IllegalStateException(Tickets.MSG.getMsg("actionchecker.ticketNotOpen", changedTicket.getTicketId()));
                    }
                    // An empty form text keeps the reastep's current text.
                    if(!formExtensionData.getText().getText().isEmpty()){
                        reaStep.setText(formExtensionData.getText());
                    }
                }
                // Runs after both branches, so each applied form produces its field change
                // reasteps.
                changedTicket.createFieldChangeReaStepsIfNeeded(null);
                // A ticket text, when present, replaces the text of the reastep found through
                // ATTRIBUTE_INITIAL_REA_STEP_ID.
                if (formExtensionData.getTicketText() != null) {
                    subOperations.applyActionEditReaStepText(changedTicket,
                            ExtensionArguments.ofSingleArg(ExtensionArguments.EXTARG_CHANGED_REA_STEP,
                                    ExtensionArguments.EditReastepTextActionExtensionData.create(changedTicket.getAttributeValue(Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID),
                                            formExtensionData.getTicketText())));
                }
            }
        }
    }
}
