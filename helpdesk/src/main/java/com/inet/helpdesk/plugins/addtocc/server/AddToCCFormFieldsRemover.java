/*
 * Removes the form field named TICKETDATA_TICKETFIELD4 from the given list. This happens for every
 * action type, context and user account, and the remaining parameters are not used.
 */
package com.inet.helpdesk.plugins.addtocc.server;

import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.core.model.ticket.FormFieldsProvider;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the FormFieldsProvider that removes the field additional bundle field from the form fields
 */
public class AddToCCFormFieldsRemover implements FormFieldsProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void customizeFormFields( ArrayList<FormField> formFields,
                                     ActionType actionType,
                                     ContextType contextType,
                                     UserAccount userAccount,
                                     UserAccount userAccount1,
                                     List<DataField> list )
    {
        FormField toRemove = null;
        // The loop only remembers a match, because removing an element during a for-each would
        // throw ConcurrentModificationException. If there are several matches, only the last one
        // is remembered and removed.
        for (FormField formField : formFields)
        {
            if ("TICKETDATA_TICKETFIELD4".equals(formField.getField()))
            {
                toRemove = formField;
            }
        }

        if (toRemove != null)
        {
            // remove(Object) deletes the first element equal to the remembered field.
            formFields.remove(toRemove);
        }
    }
}
