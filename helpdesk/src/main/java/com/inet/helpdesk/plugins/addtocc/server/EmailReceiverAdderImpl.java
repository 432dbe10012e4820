/*
 * Adds CC receivers for a ticket when receiverType is 1. It reads TICKETDATA_TICKETFIELD4 as JSON
 * and continues only if the model's add-to-CC flag is set. Each user id is then resolved to an
 * account, and the user is added if they have at least one non-empty email address. The answerAll
 * flag is not used.
 */
package com.inet.helpdesk.plugins.addtocc.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.model.ticket.EmailReceiverAdder;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.addtocc.shared.AddRecipientFieldValueModel;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.lib.json.JsonException;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

/**
 * Implementation of {@link EmailReceiverAdder}
 */
public class EmailReceiverAdderImpl implements EmailReceiverAdder
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void addReceivers( List<User> toAddTo, Ticket ticket, int receiverType, boolean answerAll )
    {
        //adding a CC receiver
        if (receiverType != 1)
        {
            // Any other receiver type leaves the list unchanged.
            return;
        }

        String freiFeld4 = ticket.getValue(Field.TICKETDATA_TICKETFIELD4, String.class);

        // A null or blank field means no recipients were chosen, so no lookup happens.
        if (freiFeld4 == null || freiFeld4.trim().length() == 0)
        {
            //no need to retrieve any user accounts
            return;
        }

        AddRecipientFieldValueModel model = null;
        try
        {
            model = RPCUtils.fromJson(freiFeld4, AddRecipientFieldValueModel.class);
        }
        catch( JsonException exc )
        {
            // Text that is not valid JSON for the model is ignored, and no receivers are added.
            return;
        }

        if (!model.isAddToCC())
        {
            return;
        }

        int[] ids = model.getUserIds();
        // Ids without an account are logged and skipped. A repeated id adds the same user again.
        for (int id : ids)
        {
            UserAccount userAccount = HDUsersAndGroups.getUserAccount(id);
            if (userAccount == null)
            {
                HDLogger.error("Could not find account for user with ID: " + id);
                continue;
            }
            User user = UserModelConverter.convertUserAccount(userAccount);
            @SuppressWarnings("unchecked")
            List<String> email = (List<String>) user.getValue(Field.USERDATA_EMAIL, List.class);
            // The cast is unchecked, so each element is tested to be a String before it counts as
            // a usable address.
            if (email != null && email.stream().anyMatch( e-> (e instanceof String && !e.isEmpty() )))
            {
                toAddTo.add(user);
            }
        }
    }
}
