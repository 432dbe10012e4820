/*
 * Builds the list of form fields a mobile client shows for creating a new inquiry or editing an
 * existing one. handleRequest first classifies the request as initial or not, then pulls the owner
 * name and ticket id out of the client fields. It resolves the target user from the owner field
 * when creating, or from the stored ticket's owner when editing. It merges stored ticket data with
 * the client values, letting client values win, and asks the ServerValuesConnector for form fields
 * computed from the result. Finally it rewrites attachment paths in the preview field for the
 * client and sets or clears option 64 on it.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.CreateOrEditTicketRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.CreateOrEditTicketResponseData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Request handler for the create or edit ticket requests, which are used by the
 * mobile clients to obtain a list of ReaForm elements for both, viewing and
 * editing the current ticket content.
 */
public class CreateOrEditTicketHandler extends AbstractMobileRPCHandler<CreateOrEditTicketRequestData, CreateOrEditTicketResponseData> {

    /**
     * Command / client version key for the mobile client command.
     */
    public final static String COMMAND = "mobile_createoreditticket";

    /**
     * @param mobileRPCServerPlugin the plugin to extract information
     */
    public CreateOrEditTicketHandler( MobileRPCServerPlugin mobileRPCServerPlugin ) {
        super(mobileRPCServerPlugin);
    }

    public String getCommand() {
        return COMMAND;
    }

    /**
     * For actions other than createInquiry and editInquiry, targetUser and ticket stay null, and
     * getFormFields is still called with only the client values.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected CreateOrEditTicketResponseData handleRequest( HttpServletRequest request, CreateOrEditTicketRequestData input, MobileRPCLocalization localization ) throws ClientMessageException, ServerDataException {

        // prepare services
        ServerValuesConnector serverValuesConnector = this.mobileRPCServerPlugin.getServerValuesConnector();
        TicketDataConnector ticketDataConnector = this.mobileRPCServerPlugin.getTicketDataConnector();

        // prepare server data
        UserAccount targetUser = null;
        ArrayList<FormField> formFields = null;

        HashMap<String, String> fields = input.getFields();
        boolean initialRequest = false;
        // A request is initial when the client sent no fields or only identifying keys. For
        // createInquiry that means just the owner. For editInquiry it means just the ticket id, or
        // the owner plus the ticket id. For example, editInquiry with {TICKETDATA_OWNER,
        // TICKETDATA_TICKETID} is initial, and adding any third key makes it non-initial. The flag
        // decides where the preview's HTML option comes from.
        if (fields == null || fields.size() == 0) {
            initialRequest = true;
        } else {
            if (input.getAction() == ActionType.createInquiry) {
                if (fields.size() == 1 && fields.containsKey(Field.TICKETDATA_OWNER.name())) {
                    initialRequest = true;
                }
            } else if (input.getAction() == ActionType.editInquiry) {
                if (fields.size() == 1) {
                    if (fields.containsKey(Field.TICKETDATA_TICKETID.name())) {
                        initialRequest = true;
                    }
                } else if (fields.size() == 2) {
                    if (fields.containsKey(Field.TICKETDATA_OWNER.name()) && fields.containsKey(Field.TICKETDATA_TICKETID.name())) {
                        initialRequest = true;
                    }
                }
            }
        }

        // first step: retrieve ticket if necessary.
        String targetUserName = null;
        // Stays -1 when the ticket id key is missing or its value is not a number, and that value
        // is then passed to getTicket for editInquiry.
        int ticketId = -1;
        Ticket ticket = null;
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {

                if (Field.TICKETDATA_OWNER.name().equals(e.getKey())) {
                    targetUserName = e.getValue();
                }

                if (Field.TICKETDATA_TICKETID.name().equals(e.getKey())) {
                    try {
                        ticketId = Integer.parseInt(e.getValue());
                    } catch (NumberFormatException e1) {
                        // parsing failed.
                    }
                }
            }
        }

        // either create 'empty' request or modify existing request (action).
        if (input.getAction() == ActionType.createInquiry) {
            // A missing or empty owner throws a ServerDataException whose cause message, "No user
            // given. Cannot create new Request", is what the base handle method reports.
            if (targetUserName == null || targetUserName.length() == 0) {
                throw new ServerDataException(new Exception("No user given. Cannot create new Request"));
            } else {
                try {

                    // The lookup tries active accounts by login in the "product", "system" and
                    // "master" sources, then parses the string as a number. It returns -1 if all
                    // of these fail, and the account lookup then decides whether the user is
                    // valid.
                    int userId = determineUserIdFromOwnerString(targetUserName);
                    UserAccount account = HDUsersAndGroups.getUserAccount(userId);
                    if (account == null) {
                        throw new ClientMessageException(localization.getTranslation("error.invalid_user"), true);
                    }
                    targetUser = account;
                } catch (NumberFormatException exc) {
                    throw new ClientMessageException(localization.getTranslation("error.invalid_user"), true);
                }
            }
        } else if (input.getAction() == ActionType.editInquiry) {

            // Only tickets with status 0 can be edited here. The target user is the owner stored
            // on the ticket, so an owner value sent by the client does not change which user the
            // form is built for.
            ticket = ticketDataConnector.getTicket(ContextType.supporter, ticketId, TicketDataConnector.TicketText.LASTSTEP);

            if (ticket == null) {
                throw new ClientMessageException(localization.getTranslation("error.ticket_does_not_exist"), true);
            }

            Integer stateInt = ticket.getValue(Field.TICKETDATA_STATUSID, Integer.class);
            if (stateInt == null) {
                throw new ClientMessageException("No valid state", true);
            }
            if (stateInt.intValue() != 0) {
                throw new ClientMessageException(localization.getTranslation("error.inquiryNoLongerExists"), true);
            }

            User ticketOwner = ticket.getValue(Field.TICKETDATA_OWNER, User.class);
            if (ticketOwner == null) {
                throw new ClientMessageException(localization.getTranslation("error.invalid_user"), true);
            }

            UserAccount account = HDUsersAndGroups.getUserAccount(ticketOwner.getUserID());
            if (account == null) {
                throw new ClientMessageException(localization.getTranslation("error.invalid_user"), true);
            }

            targetUser = account;
        }

        // second step: prepare the actual data fields (mapping data fields to
        // values), to be able to determine the downloadables from the service
        List<DataField> currentValues = new ArrayList<DataField>();
        if (ticket != null) {
            // When editing, the stored ticket data is the base that client values are layered
            // onto.
            currentValues.addAll(ticket.getData());
        }

        // third step: If edit ticket: Extract form content from fields,
        // respectively, either from ticket or from input. Input overrides
        // ticket.
        if (fields != null) {
            // values of fields without a known type are kept in Json format
            for (Map.Entry<String, String> e : fields.entrySet()) {
                String formFieldKey = e.getKey();
                String formFieldValue = e.getValue();
                // A DataField built from the key alone shows whether the key names a known Field.
                // Unknown keys keep the raw string as their JSON value.
                DataField dataField = new DataField(formFieldKey, null);

                Field field = dataField.getField();
                if (field == null) {
                    dataField.setJsonValue(formFieldValue);
                } else {
                    Object value = null;
                    if (formFieldValue != null) {
                        // Each value is converted by the field's class. "42" becomes Integer 42,
                        // and a non-numeric value throws NumberFormatException. Strings are kept
                        // as they are. A Date is read as epoch milliseconds, so "123" becomes new
                        // Date(123). A Boolean is true only for "true" in any case, so "yes" gives
                        // false. Other classes, and a null input value, leave the value null.
                        Class<?> fieldClass = field.getClassType();
                        if (fieldClass.equals(Integer.class)) {
                            value = Integer.valueOf(formFieldValue);
                        } else if (fieldClass.equals(String.class)) {
                            value = formFieldValue;
                        } else if (fieldClass.equals(User.class)) {
                            int userId = determineUserIdFromOwnerString(formFieldValue);
                            UserAccount account = HDUsersAndGroups.getUserAccount(userId);
                            User user = UserModelConverter.convertUserAccount(account);
                            // The converted user's username is replaced by its numeric id as text.
                            // For example, user id 7 gets the username "7".
                            user.setData(Field.USERDATA_USERNAME, "" + user.getValue(Field.USERDATA_USERID, Integer.class));

                            value = user;
                        } else if (fieldClass.equals(Date.class)) {
                            value = new Date(Long.valueOf(formFieldValue));
                        } else if (fieldClass.equals(Boolean.class)) {
                            value = new Boolean(formFieldValue);
                        }
                    }
                    dataField = new DataField(field, value);
                }

                // in case of double fields ignore existing value.
                Iterator<DataField> iterator = currentValues.iterator();
                while (iterator.hasNext()) {
                    DataField df = iterator.next();
                    if (df.getKey().equals(dataField.getKey())) {
                        iterator.remove();
                        break;
                    }
                }

                currentValues.add(dataField);
            }
        }

        // fourth step: get the actual FormFields (retrieve downloadables of the
        // ReaService through the service server values connector (and their
        // values)).
        UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
        // Form fields are computed for the request's action, the resolved target user, the current
        // account and the merged values.
        formFields = serverValuesConnector.getFormFields(input.getAction(), ContextType.supporter, targetUser, currentAccount, currentValues);

        // rewrite local marker so that mobile can work with it
        for (FormField field : formFields) {
            // Only the preview field is adjusted, and the loop stops after the first one it finds.
            String dataField = field.getField();
            if (!Field.TICKETDATA_PREVIEW.name().equals(dataField)) {
                continue;
            }

            String content = field.getValue();
            if (content != null) {
                // Reverse of the rewrite in CreateOrEditTicketActionHandler. "/Attachments_x"
                // becomes "images/Attachments_x" and "Attachments/a.png" becomes
                // "../Attachments/a.png", in each case only right after a double quote.
                content = content.replace("\"/Attachments_", "\"images/Attachments_");
                content = content.replace("\"Attachments/", "\"../Attachments/");
                field.setValue(content);
            }
            
            // option 64 marks the field content as HTML
            if (initialRequest) {
                if (ticket != null) {
                    if (ticket.isHtmlContent()) {
                        field.addOption(64);
                    } else {
                        field.removeOption(64);
                    }
                }
            } else {
                ArrayList<String> htmlFields = input.getHtmlFields();
                if (htmlFields != null && htmlFields.contains(dataField)) {
                    field.addOption(64);
                } else {
                    field.removeOption(64);
                }
            }
            
            break;
        }

        return new CreateOrEditTicketResponseData(formFields);
    }

}
