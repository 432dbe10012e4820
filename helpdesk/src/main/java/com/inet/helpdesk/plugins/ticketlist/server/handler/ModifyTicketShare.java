/*
 * For supporters, grants read or write access, or removes access, for one hash on a single
 * ticket's additional-access value. The checks run in order: supporter role, ticket lookup, then
 * whether the share-change action is allowed on that ticket. Only then is the access value changed
 * and the whole value written back through the ticket manipulator.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessValue;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.ModifyTicketShareRequestData;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler to add or remove read or write permissions to/from a ticket
 */
public class ModifyTicketShare extends AbstractTicketListHandler<ModifyTicketShareRequestData, Void> {

    @Override
    public String getMethodName() {
        return "ticketlist.modifyticketshare";
    }

    @Override
    protected Void handleRequest(HttpServletRequest request,
                                 HttpServletResponse response,
                                 ModifyTicketShareRequestData input,
                                 UserAccount currentUser) throws ClientMessageException, ServerDataException {
        // only supporter can share a ticket
        if (!HDUsersAndGroups.isSupporter(currentUser)) {
            // This runs before the ticket lookup, so a non-supporter gets the same error whatever
            // ticket ID is sent.
            throw new ClientMessageException(
                    TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.permissionrequired.supporter"));
        }
        TicketVO ticket = TicketManager.getReader().getTicket(input.getTicketID());
        if (ticket != null) {
            // A null result means the action is allowed; otherwise its error message is passed to
            // the client.
            ActionCheckError canModifyShareFlag =
                    TicketManager.getTicketActionChecker().checkAction(ActionManager.getInstance().get(Actions.AKTION_FREIGABEN_AENDERN),
                                                                       input.getTicketID());
            if (canModifyShareFlag != null) {
                throw new ClientMessageException(canModifyShareFlag.getErrorMessage());
            }
            TicketAdditionalAccessValue accessvalue =
                    ticket.getValue(Tickets.FIELD_ADDITIONAL_ACCESS);
            // A ticket with no stored additional access starts from an empty value, so its first
            // share creates one.
            if (accessvalue == null) {
                accessvalue = new TicketAdditionalAccessValue();
            }
            // Removal takes precedence over the write flag; when neither is set, read access is
            // granted.
            if (input.isRemove()) {
                accessvalue.removeAccessFor(input.getHash());
            } else if (input.isWriteAccess()) {
                accessvalue.setWriteAccessFor(input.getHash());
            } else {
                accessvalue.setReadAccessFor(input.getHash());
            }
            // Changing accessvalue alone is not enough; the whole updated value has to be handed
            // back here to be applied to the ticket.
            TicketManager.getManipulator().changeTicketAdditionalAccess(input.getTicketID(), accessvalue);
            return null;
        }
        // Reached only when no ticket exists for the requested ID.
        throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.writepermission.failed",
                                                                                  input.getTicketID()));
    }
}
