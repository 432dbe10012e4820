/*
 * Rejects an action about to be applied to a ticket by throwing an exception when its inputs don't
 * fit that action. validate builds an intermediate ticket from the pending change and checks text
 * and effort unless the call is flagged as an implicit automatic action. It then refuses ticket
 * data that sets hidden fields and runs the mandatory-field check on the caller's ticket data
 * merged with the intermediate ticket's values. Last, it applies rules chosen by action id.
 * Nothing is returned: a normal return means every check passed, and actionRequiresEffort and
 * generateFinalTicketData serve only validate.
 */
package com.inet.helpdesk.ticketmanager.access;

import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.error.HDErrors;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.IllegalArgumentExceptionWithErrorCode;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nullable;

/**
 * check action validity
 *
 */
public class TicketActionValidator {

    /**
     * check action validity
     *
     * @param changedTicket the ticket to check validity for
     * @param action the action to check
     * @param reaStepData the rea data which can be applied
     * @param text the changed text of the rea data
     * @param extensionArgs additional arguments
     * @param ticketPermissionInfo the access right to the ticket for the current user
     */
    public static void validate(OperationChangedTicket changedTicket, ActionVO action,
            MutableReaStepData reaStepData, @Nullable ReaStepTextVO text,
            @Nullable ExtensionArguments extensionArgs, TicketPermissionContext ticketPermissionInfo) {
        // The intermediate ticket carries the pending changes of changedTicket, so the later
        // deadline, subject and mandatory-field checks see values as they will be after the
        // action, not the stored ones.
        TicketVO ticket = changedTicket.createIntermediateTicketVO();

        // Replacing null with an empty argument set lets the rest of the method, including the
        // switch below, call get and containsExtArg on it without null checks.
        if (extensionArgs == null) {
            extensionArgs = ExtensionArguments.create();
        }
        // Only an explicit Boolean.TRUE skips the text and effort rules; any other value leaves
        // them active.
        if (!Boolean.TRUE.equals(extensionArgs.get(ExtensionArguments.EXTARG_IMPLICIT_AUTO_ACTION))) {

            // special flag 2: the action requires a text
            if ((action.getSpecial() & 2) == 2
                    && (text == null || text.isEmpty())) {
                throw new IllegalArgumentExceptionWithErrorCode(
                        Tickets.MSG.getMsg("error.actionRequiresText"),
                        HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID);
            }

            // server option 8388608: an effort value is required for supporters and dispatchers
            if (ServerOptions.isOptionSet(8388608)) {
                // The effort rule applies only when the user reaches the ticket as resource member
                // or dispatcher, so pure end-user access never needs it. Only the presence of the
                // processing time field in reaStepData is tested, not its value.
                if (actionRequiresEffort(action)
                        && (ticketPermissionInfo.hasResourceAccessToTicket()
                                || ticketPermissionInfo.hasDispatcherAccessToTicket())
                        && !reaStepData.containsField(ReaStepVO.FIELD_PROCESSING_TIME)) {
                    throw new IllegalArgumentExceptionWithErrorCode(
                            Tickets.MSG.getMsg("error.effortRequired"),
                            HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID);
                }
            }
        }

        if (extensionArgs != null) {

            // Ticket data passed in the extension arguments holds the fields the caller wants to
            // set together with the action.
            MutableTicketData ticketData = extensionArgs.get(ExtensionArguments.EXTARG_TICKET_DATA);
            if (ticketData != null) {
                for (TicketField<?> field : ticketData.getIncludedFields()) {
                	// Fields without a known definition pass. Only a definition marked HIDDEN
                	// stops the action, and it uses a wrong-setting error code rather than the
                	// field-value code used elsewhere.
                	TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(field.getKey());
					if (definition != null
							&& definition.getVisibility() == TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN) {
						throw HDErrors.createExceptionForCode(
								Tickets.MSG.getMsg("actionChecker.fieldisDeactivated"),
								HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_WRONG_SETTING);
					}
                }
            }
        }
        // The mandatory check gets the merged data, so a field counts as filled if either the
        // caller's ticket data or the intermediate ticket supplies it.
        MutableTicketData data = generateFinalTicketData(ticket, extensionArgs);
        MandatoryFieldsManagerImpl.getInstance().checkMandatoryFields(ticket, action, data,
                ticketPermissionInfo, extensionArgs);

        // Each case adds rules for one action id. Ids 6 and 8 have none, and any id not listed
        // falls to default.
        switch (action.getId()) {
            case -22 : // edit the text of a rea step
                // Editing a rea step's text needs the changed step in the arguments. Both its
                // presence and its EditReastepTextActionExtensionData type are required, and
                // failures throw a plain IllegalArgumentException without an error code.
                if (!extensionArgs.containsExtArg(ExtensionArguments.EXTARG_CHANGED_REA_STEP)) {
                    throw new IllegalArgumentException(
                            "ExtensionArguments.EXTARG_CHANGED_REA_STEP must be set in the ExtensionArguments");
                }
                Object changeReaStepData = extensionArgs.get(ExtensionArguments.EXTARG_CHANGED_REA_STEP);
                if (!(changeReaStepData instanceof ExtensionArguments.EditReastepTextActionExtensionData)) {
                    throw new IllegalArgumentException(
                            "ExtensionArguments.EXTARG_CHANGED_REA_STEP must be of type ExtensionArguments.EditReastepTextActionExtensionData");
                }
                break;
            case 5 : // new ticket
                Long deadline = ticket.getDeadline();
                // The deadline is compared in milliseconds with the current time, so a deadline
                // even one millisecond before now is rejected; a null deadline passes.
                if (deadline != null && deadline < System.currentTimeMillis()) {
                    throw new IllegalArgumentException(Tickets.MSG.getMsg("error.deadlineInPast"));
                }
                String subject = ticket.getSubject();
                ReaStepTextVO initReaStepText = changedTicket.createIntermediateInitialReaStepTextVO();

                // Either a subject or an initial text is enough. For example, an empty subject
                // with a non-empty initial rea step text passes, but both null or empty fail.
                if ((subject == null || subject.isEmpty()) && (initReaStepText == null || initReaStepText.isEmpty())) {
                    throw new IllegalArgumentExceptionWithErrorCode(
                            Tickets.MSG.getMsg("error.missingSubjectOrTicketText"),
                            HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID);
                }
                ExtensionArguments.DispatchNow dispatchNow = extensionArgs.get(ExtensionArguments.EXTARG_DISPATCH_NOW);

                // Only DispatchNow.ALWAYS is restricted, and only for non-dispatchers; other
                // values, or none, pass.
                if (dispatchNow == ExtensionArguments.DispatchNow.ALWAYS
                        && !ticketPermissionInfo.isDispatcher()) {
                    throw new IllegalArgumentException(
                            "Can only specify DispatchNow.ALWAYS for an inquiry if the user is dispatcher!");
                }
                break;
            case 6 :
            case 8 :
                break;
            case 7 : // delete
                // A text for deleting is demanded only from users with end-user access; resource
                // or dispatcher access alone skips this. A supporter working with end-user access
                // gets a dedicated message, and everyone else gets the general text-required
                // message.
                if (ticketPermissionInfo.hasEnduserAccessToTicket()) {
                    if (text == null || text.isEmpty()) {
                        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                        if (currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount)) {
                            throw new IllegalArgumentExceptionWithErrorCode(
                                    Tickets.MSG.getMsg("error.deleteRequiresText.whenEnduserAccessAsSupporter"),
                                    HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID);
                        }
                        throw new IllegalArgumentExceptionWithErrorCode(
                                Tickets.MSG.getMsg("error.actionRequiresText"),
                                HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID);
                    }
                }
                break;
            default :
                // actions which send an email answer
                if (action.getId() == -7
                        || action.getStatusID() == 211) {
                    if (text == null || text.isEmpty()) {
                        throw new IllegalArgumentExceptionWithErrorCode(
                                Tickets.MSG.getMsg("error.emailRequiresText"),
                                HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID);
                    }
                    // As with the rea step edit, the answer data must be present and of type
                    // AdditionalEmailAction, or a plain IllegalArgumentException is thrown.
                    if (!extensionArgs.containsExtArg(ExtensionArguments.EXTARG_APPLY_ANSWER)) {
                        throw new IllegalArgumentException(
                                "ExtensionArguments.EXTARG_APPLY_ANSWER must be set in the ExtensionArguments");
                    }
                    Object applyAnswerData = extensionArgs.get(ExtensionArguments.EXTARG_APPLY_ANSWER);
                    if (!(applyAnswerData instanceof ExtensionArguments.AdditionalEmailAction)) {
                        throw new IllegalArgumentException(
                                "ExtensionArguments.EXTARG_APPLY_ANSWER must be of type ExtensionArguments.AdditionalEmailAction");
                    }

                    String receiversTo = reaStepData.get(ReaStepVO.FIELD_EMAIL_AN);
                    String receiversCc = reaStepData.get(ReaStepVO.FIELD_EMAIL_CC);
                    String receiversBcc = reaStepData.get(ReaStepVO.FIELD_EMAIL_BCC);
                    // One non-empty receiver field is enough; for example, only a Bcc address
                    // passes, while To, Cc and Bcc all null or empty fail.
                    if ((receiversTo == null || receiversTo.isEmpty())
                            && (receiversCc == null || receiversCc.isEmpty())
                            && (receiversBcc == null || receiversBcc.isEmpty())) {
                        throw new IllegalArgumentExceptionWithErrorCode(
                                Tickets.MSG.getMsg("error.emailRequiresReceiver"),
                                HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID);
                    }
                    // The sender address is checked after the receivers, so a call missing both
                    // reports the receiver error first.
                    String senderAddress = reaStepData.get(ReaStepVO.FIELD_EMAIL_IN);
                    if (senderAddress == null || senderAddress.isEmpty()) {
                        throw new IllegalArgumentExceptionWithErrorCode(
                                Tickets.MSG.getMsg("error.emailRequiresSender"),
                                HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID);
                    }
                }
                break;
        }
    }



    /*
     * Checks whether the given action requires an effort value. Some actions and
     * statuses as well as internal actions are exempt from this requirement.
     */
    private static boolean actionRequiresEffort(ActionVO action) {

        // The ids listed here are checked first, then the status ids, then the internal flag; the
        // first match returns false. Any action matching none of them requires effort.
        switch (action.getId()) {
            case -12 :
            case -3 :
            case -2 :
            case 7 :
            case 8 :
            case 10 :
                return false;
        }

        switch (action.getStatusID()) {
            case 101 :
            case 150 :
            case 260 :
                return false;
            default :
                break;
        }

        if (action.isInternal()) {
            return false; // internal actions never require an effort value
        }
        return true;
    }

    /**
     * The merged data starts from copy() of the caller's ticket data when present, or from empty
     * data. It then gets each field of the intermediate ticket that it does not already contain.
     */
    private static MutableTicketData generateFinalTicketData(TicketVO ticket,
            ExtensionArguments extensionArgs) {
        MutableTicketData data;
        if (extensionArgs != null && extensionArgs.containsExtArg(ExtensionArguments.EXTARG_TICKET_DATA)) {
            data = extensionArgs.get(ExtensionArguments.EXTARG_TICKET_DATA).copy();
        } else {
            data = new MutableTicketData();
        }
        ticket.getIncludedFields().stream().forEach(f -> {
            // Caller values win: if the caller set a subject and the ticket also has one, the
            // caller's subject stays, while a ticket field the caller left out is taken from the
            // ticket.
            if (!data.containsKey(f)) {
                data.put(f, ticket.getValue(f));
            }
        });
        return data;
    }

}
