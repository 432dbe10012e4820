package com.inet.helpdesk.core.model.ticket;

import java.util.ArrayList;
import java.util.List;

import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Changes the fields of the form of an action (e.g. removes a field of a plugin); registered at the server
 * plugin manager.
 */
public interface FormFieldsProvider
{
    /**
     * @param formFields the fields, to change
     * @param actionType the kind of the action
     * @param contextType whether the form is for a supporter or an end user
     * @param currentUser the current user
     * @param ticketOwner the owner of the ticket
     * @param ticketData the values of the ticket, can be null
     */
    void customizeFormFields( ArrayList<FormField> formFields, ActionType actionType, ContextType contextType, UserAccount currentUser,
                              UserAccount ticketOwner, List<DataField> ticketData );
}
