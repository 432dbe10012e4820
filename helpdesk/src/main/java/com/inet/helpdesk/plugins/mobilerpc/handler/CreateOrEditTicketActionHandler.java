/*
 * Handles a mobile request that either creates a new inquiry or saves changes to an existing
 * ticket, then attaches any uploaded files. The inherited handle method checks login and client
 * version before it calls handleRequest. handleRequest rewrites image paths in the preview field,
 * resolves the owner through determineUserIdFromOwnerString and branches on the action. Editing an
 * inquiry or dispatching needs a ticket with status 0, and dispatching first runs
 * checkRequiredFields against the form definition for creating an inquiry. Attachments are stored
 * last through the shared TicketAttachmentManipulator, using the ticket id set by whichever branch
 * ran.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.CreateOrEditTicketActionRequestData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler for creating a new inquiry, or editing a ticket, if an ID of a ticket
 * is available in the form data.
 */
public class CreateOrEditTicketActionHandler extends AbstractMobileRPCHandler<CreateOrEditTicketActionRequestData, Ticket> {

    /**
     * Command / client version key for the mobile client command.
     */
    public final static String COMMAND = "mobile_createoreditticketaction";

    /**
     * Stores uploaded files once the ticket exists. It is supplied by the constructor and used
     * only after the create or edit branch has succeeded.
     */
    private TicketAttachmentManipulator adder;

    /**
     * Constructor for CreateOrEditRequestAction, stores mobile plugin.
     * 
     * @param mobileRPCServerPlugin the passed plugin instance.
     * @param adder the  {@link TicketAttachmentManipulator} to add/delete attachments with
     */
    public CreateOrEditTicketActionHandler(MobileRPCServerPlugin mobileRPCServerPlugin, TicketAttachmentManipulator adder ) {
        super(mobileRPCServerPlugin);
        this.adder = adder;
    }

    public String getCommand() {
        return COMMAND;
    }

    /**
     * Changes the input's fields map in place, so the rewritten preview is what both
     * createNewTicket and editTicket receive. Returns the ticket created, or in the edit branches
     * the ticket object that was loaded before editTicket ran.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Ticket handleRequest(HttpServletRequest request, CreateOrEditTicketActionRequestData input, MobileRPCLocalization localization)
                    throws ClientMessageException, ServerDataException {

        TicketDataConnector ticketDataConnector =
                        mobileRPCServerPlugin.getTicketDataConnector();

        HashMap<String, String> fields = input.getFields();

        String preview = fields.get(Field.TICKETDATA_PREVIEW.name());
        // Turns the client's relative image paths back into server paths. For example
        // "../Attachments/a.png" becomes "Attachments/a.png" and "images/Attachments_x" becomes
        // "/Attachments_x". The leading double quote is part of each match, so only paths that
        // open an attribute value are changed. CreateOrEditTicketHandler applies the reverse
        // rewrite.
        if (preview != null)
        {
           // rewrite the image paths used by the mobile client back to the server's attachment paths
           preview = preview.replace("\"../Attachments/", "\"Attachments/");
           preview = preview.replace("\"images/Attachments_", "\"/Attachments_");

           fields.put(Field.TICKETDATA_PREVIEW.name(),preview);
        }

        int ticketId = -1;
        // Yields -1 when neither the user id field nor the owner field is present, or when the
        // owner string cannot be resolved. That -1 is passed as the target user to
        // createNewTicket.
        int targetUserId = determineUserIdFromOwnerString(fields);
        Ticket ticket = null;
        switch (input.getAction()) {

        case createInquiry:

            // The current account is passed as the acting user and the client's dispatch flag is
            // passed through unchanged.
            ticket = ticketDataConnector.createNewTicket(ContextType.supporter,
                                                         UserManager.getInstance().getCurrentUserAccount(),
                                                         targetUserId,
                                                         fields,
                                                         input.getHtmlFields(),
                                                         input.shouldDispatch(),
                                                         null);

            ticketId = ticket.getId();
            break;

        case editTicket:
        case editInquiry:

            String ticketIdString = fields.get(Field.TICKETDATA_TICKETID.name());
            // A missing ticket id field gives id 0. A non-numeric value throws
            // NumberFormatException, which is not a ServerDataException and so passes through the
            // base handle method unchanged.
            ticketId = (ticketIdString != null ? Integer.parseInt(ticketIdString) : 0);

            ticket = ticketDataConnector.getTicket(ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE);

            if (ticket == null) {
                throw new ClientMessageException("Ticket could not be found.", true);
            }

            Integer stateInt = ticket.getValue(Field.TICKETDATA_STATUSID, Integer.class);
            if (stateInt == null) {
                throw new ClientMessageException("No valid state", true);
            }
            // For a plain editTicket without dispatch, any status is accepted. For editInquiry, or
            // whenever dispatching, the status must be 0, and any other value is reported with the
            // inquiryNoLongerExists message.
            if ((input.getAction() == ActionType.editInquiry || input.shouldDispatch()) && stateInt.intValue() != 0){
                throw new ClientMessageException(localization.getTranslation("error.inquiryNoLongerExists"), true);
            }

            // When shouldDispatch is true, the check above has already thrown for every non-zero
            // status. So this test holds exactly when the request dispatches.
            if (input.shouldDispatch() && stateInt.intValue() == 0)
            {
                checkRequiredFields(ticketId, input, localization);
            }
            ticketDataConnector.editTicket(ticketId, fields, SessionUtils.getIntSessionID(request), input.getHtmlFields(), input.shouldDispatch());
            break;

        default:
            throw new ClientMessageException("Currently not implemented action: " + input.getAction(), true);
        }

        // handle attachments, if anything was sent with the request
        LargeContent[] attachments = input.getAttachments();
        // A null or empty attachment array skips attachment handling entirely.
        if ((attachments != null) && (attachments.length > 0)) {

            // add the attachments without an existing ticket step
            int stepId = -1;
            // A step id of -1 attaches the files to the ticket without tying them to any
            // processing step.
            adder.addAttachmentsToTicketWithoutReaStep( request, localization, ticketId, stepId, attachments );
        }

        return ticket;
    }

    /**
     * Check if required fields are fulfilled
     */
    private void checkRequiredFields(int ticketId, CreateOrEditTicketActionRequestData input, MobileRPCLocalization localization)
                    throws ServerDataException {
        ServerValuesConnector serverValuesConnector = this.mobileRPCServerPlugin.getServerValuesConnector();
        // The owner must resolve to a user id and that id must map to an account. Both failures
        // throw the same exception. The base handle method reports the cause's message, "An owner
        // for the ticket is required!", to the client.
        int usrID = determineUserIdFromOwnerString(input.getFields());
        if (usrID == -1) {
            throw new ServerDataException(new IllegalArgumentException("An owner for the ticket is required!"));
        }

        UserAccount targetUserAccount = HDUsersAndGroups.getUserAccount(usrID);
        if (targetUserAccount == null) {
            throw new ServerDataException(new IllegalArgumentException("An owner for the ticket is required!"));
        }

        UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
        // Mandatory fields come from the createInquiry form for the supporter context, built
        // without current values, whatever action the request named.
        ArrayList<FormField> formFields = serverValuesConnector.getFormFields(ActionType.createInquiry, ContextType.supporter, targetUserAccount,
                                                                              currentAccount, null);

        // check mandatory fields for emptyness
        for (FormField formField : formFields) {
            // A field is checked when either of the two lowest option bits is set. Options 1, 2 or
            // 3 qualify, while options 4 or 64 alone do not.
            if ((formField.getOptions() & 3) > 0) {
                String value = input.getFields().get(formField.getField());
                // A value counts as empty when it is absent or contains only whitespace.
                if (value == null || value.trim().isEmpty()) {
                    // in case of preview the text of the initial step counts as value
                    if (formField.getField().equals(Field.TICKETDATA_PREVIEW.name())) {
                        // An empty preview field is accepted if the text of the ticket's initial
                        // step, read through the system reader, is not blank.
                        int initialReaStepID = TicketManager.getReaderForSystem().getTicket(ticketId).getInitialReaStepID();
                        ReaStepTextVO reaStepText = TicketManager.getReaderForSystem().getReaStepText(initialReaStepID);
                        if (reaStepText != null && !reaStepText.getText().trim().isEmpty()) {
                            continue; // all is well --> value is valid
                        }
                    }

                    // default case
                    FieldInformation fieldInformation = mobileRPCServerPlugin.getServerDataConnector().getFieldInformation(localization.getCurrentLocale()
                                    .toString());
                    // The field's display name is looked up for the client's locale. The resulting
                    // exception has no cause, so the base handle method shows this translated
                    // message itself.
                    String fieldName = fieldInformation.getFieldDisplayName(formField.getField());
                    throw new ServerDataException(localization.getTranslation("error.ticket.requiresField", fieldName), null);
                }
            }
        }
    }

}
