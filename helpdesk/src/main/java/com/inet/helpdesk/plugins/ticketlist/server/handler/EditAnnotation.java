/*
 * Checks that the current user is a supporter and acquires write access to a ticket for the
 * requesting client. If the write lock is refused, leaveAllTickets is called for that client and
 * the request fails with a message naming the ticket id. On success the method returns null, and
 * no call in it gives the write access back.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.EditAnnotationRequest;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Add or edit an annotation to a ticket
 *
 */
public class EditAnnotation extends AbstractTicketListHandler<EditAnnotationRequest, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "ticketlist.extension.annotation.editannotation";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response,
                                  EditAnnotationRequest input, UserAccount currentUser )
                                          throws ClientMessageException, ServerDataException
    {
        boolean supporter = HDUsersAndGroups.isSupporter( currentUser );

        // Non-supporters are rejected with a localized permission message before any ticket access
        // is attempted.
        if( !supporter )
        {
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.permissionrequired.supporter") );
        }

        int ticketId = input.getTicketId();

        TicketAccessInformationsProvider ticketAccessProvider =
                        ServerPluginManager.getInstance()
                                        .getSingleInstance( TicketAccessInformationsProvider.class );

        // Write access is requested for the client id sent with the request together with the
        // ticket id, not for the user account.
        boolean writeLock = ticketAccessProvider.accessTicketWrite( input.getClientID(), ticketId );
        if( !writeLock )
        {
            ticketAccessProvider.leaveAllTickets( input.getClientID() );

            throw new ClientMessageException(
                            TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.lock.failed", String.valueOf( ticketId ) ));
        }

        return null;
    }

}
