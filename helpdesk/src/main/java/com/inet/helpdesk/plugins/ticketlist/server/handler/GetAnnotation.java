/*
 * Returns a ticket's annotation to supporters only. Other users get a ClientMessageException, and
 * a ticket the reader cannot find yields a response with a null annotation.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetAnnotationRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetAnnotationResponse;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Returns the annotation of a ticket to supporters.
 *
 */
public class GetAnnotation extends AbstractTicketListHandler<GetAnnotationRequest, GetAnnotationResponse>
{

    /**
     * @return the ticketPage method name
     */
    @Override
    public String getMethodName()
    {
        return "ticketlist.extension.annotation.getannotation";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected GetAnnotationResponse handleRequest( HttpServletRequest request,
                                                   HttpServletResponse response,
                                                   GetAnnotationRequest input,
                                                   UserAccount currentUser )
        throws ClientMessageException, ServerDataException
    {
        // The role check comes before any ticket is loaded, so non-supporters learn nothing about
        // the ticket.
        boolean supporter = HDUsersAndGroups.isSupporter( currentUser );
        if( !supporter )
        {
            throw new ClientMessageException(
                    TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.permissionrequired.supporter" ) ); //$NON-NLS-1$
        }

        String annotation = null;
        int ticketId = input.getTicketId();
        // The ticket is read with the current user's reader. If it returns null, the annotation
        // stays null and no error is raised.
        TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
        if( ticket != null )
        {
            annotation = ticket.getAnnotation();
        }
        return new GetAnnotationResponse( annotation );
    }
}
