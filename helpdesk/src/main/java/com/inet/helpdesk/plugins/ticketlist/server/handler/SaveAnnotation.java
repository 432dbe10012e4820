/*
 * Lets supporters overwrite a ticket's annotation with the text from the request, written as a
 * single-field ticket update.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.SaveAnnotationRequest;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Annotation creation and save service handler.
 */
public class SaveAnnotation extends AbstractTicketListHandler<SaveAnnotationRequest, Void> {

    @Override
    public String getMethodName() {
        return "ticketlist.extension.annotation.saveannotation";
    }

    @Override
    protected Void handleRequest(HttpServletRequest request,
                                 HttpServletResponse response,
                                 SaveAnnotationRequest input,
                                 UserAccount currentUser) throws ClientMessageException, ServerDataException {
        boolean canWriteAnnotation = HDUsersAndGroups.isSupporter(currentUser);
        try {
            // The role is checked before the ticket ID is read, so non-supporters are rejected for
            // any ticket.
            if (!canWriteAnnotation) {
                throw new ClientMessageException(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.permissionrequired.supporter"));
            }
            int ticketID = input.getTicketId();
            // The data holds only the annotation field.
            MutableTicketData data = new MutableTicketData();
            data.put(Tickets.FIELD_ANNOTATION, input.getAnnotation());
            TicketManager.getManipulator().updateTicketData(ticketID, data);
        } catch (IllegalArgumentException | AccessDeniedException iae) {
            // Update failures of these two types are logged at debug level and reach the client as
            // a client message that keeps the original text.
            TicketListServerPlugin.LOGGER.debug(iae);
            throw new ClientMessageException(iae.getMessage());
        }
        return null;
    }
}
