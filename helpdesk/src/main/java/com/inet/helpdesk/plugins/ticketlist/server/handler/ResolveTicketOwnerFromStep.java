/*
 * Finds the user account behind the requester of a ticket's initial step, so the client can
 * propose it as owner; nothing is assigned here. The checks run in order: non-null input, the
 * create-users permission, ticket existence, then status-dependent permissions, the initial step,
 * and that no owner is set yet. Resolution tries the step's user ID first and the step's mail
 * address second. The response holds the account's ID, display name and email, or all nulls when
 * no account matches but the step has a name or a mail address.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.ResolveTicketOwnerFromStepRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.ResolveTicketOwnerFromStepResponseData;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketPageUpdateStart;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.util.UserAccountHelper;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler to resolve the ticket owner from the initial step of the ticket.
 */
public class ResolveTicketOwnerFromStep
        extends AbstractTicketListHandler<ResolveTicketOwnerFromStepRequestData, ResolveTicketOwnerFromStepResponseData> {

    @Override
    public String getMethodName() {
        return "ticketpage.resolveownerfromstep";
    }

    @Override
    protected ResolveTicketOwnerFromStepResponseData handleRequest(HttpServletRequest request,
                                                                   HttpServletResponse response,
                                                                   ResolveTicketOwnerFromStepRequestData input,
                                                                   UserAccount currentUser)
            throws ClientMessageException, ServerDataException {
        if (input == null) {
            throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.resolveownerfromstep.invalidrequest"));
        }

        // The create-users permission is the only one accepted, and lacking it raises
        // AccessDeniedException rather than a client message.
        if (!SystemPermissionChecker.hasAnyPermission(currentUser, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS)) {
            throw new AccessDeniedException(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS);
        }

        TicketVO ticket = TicketManager.getReader().getTicket(input.getTicketId());
        if (ticket == null) {
            throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticket.notfound", input.getTicketId()));
        }

        if (Status.isClosedStatus(ticket.getStatusID())) {
            // A closed ticket can continue only when this setting is exactly 2; any other value
            // rejects it with the same message as a failed owner-change check.
            if (TicketPageUpdateStart.CONTENT_CHANGEABLE.get().intValue() != 2) {
                throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.resolveownerfromstep.closedticketownerchangefailed"));
            }
            if (!TicketManager.getTicketPermissionChecker().checkCanChangeOwnerInTicket(input.getTicketId())) {
                throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.resolveownerfromstep.closedticketownerchangefailed"));
            }
        } else {
            // An open ticket needs both write permission and owner-change permission, and each
            // failure has its own message.
            if (!TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket(input.getTicketId())) {
                throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.writepermission.failed", input.getTicketId()));
            }
            if (!TicketManager.getTicketPermissionChecker().checkCanChangeOwnerInTicket(input.getTicketId())) {
                throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.assignticketownerfromstep.ownerchangenotallowed"));
            }
        }

        ReaStepVO initialStep = TicketManager.getReader().getReaStep(ticket.getInitialReaStepID());
        if (initialStep == null) {
            throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.noaccess.tostep"));
        }

        // Checked after the step lookup, so an already owned ticket is rejected even when its
        // requester could be resolved.
        if (ticket.getOwnerID() != null) {
            throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.resolveownerfromstep.alreadyassigned"));
        }

        String requesterDisplayName = initialStep.getValue(ReaStepVO.FIELD_USER_DISPLAY_NAME);
        String requesterMailAddress = initialStep.getValue(ReaStepVO.FIELD_EMAIL_IN);
        UserAccount resolvedUserAccount = null;
        GUID userId = initialStep.getUserID();
        // The mail lookup runs only when there is no step user ID or when that ID matches no
        // account.
        if (userId != null) {
            resolvedUserAccount = UserManager.getInstance().getUserAccount(userId);
        }
        if (resolvedUserAccount == null && !StringFunctions.isEmpty(requesterMailAddress)) {
            resolvedUserAccount = UserAccountHelper.findUserByMailAddress(requesterMailAddress);
        }
        if (resolvedUserAccount == null) {
            // With no account found, the request fails only if both name and mail are empty;
            // otherwise the all-null response tells the client that requester data exists but
            // matches no account.
            if (StringFunctions.isEmpty(requesterDisplayName) && StringFunctions.isEmpty(requesterMailAddress)) {
                throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.resolveownerfromstep.missinguserdata"));
            }
            return new ResolveTicketOwnerFromStepResponseData(null, null, null);
        }

        // The email comes from the account's own field, not from the step's mail address.
        return new ResolveTicketOwnerFromStepResponseData(resolvedUserAccount.getID(),
                                                          resolvedUserAccount.getDisplayName(),
                                                          resolvedUserAccount.getValue(UsersAndGroups.FIELD_EMAIL));
    }
}
