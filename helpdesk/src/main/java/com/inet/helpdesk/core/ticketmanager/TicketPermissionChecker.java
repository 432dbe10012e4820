package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.permissions.AccessDeniedException;

/**
 * Checks the permissions of the current user for tickets and steps.
 */
public interface TicketPermissionChecker
{
    /**
     * @param ticketID the ID of the ticket
     * @return the permissions of the current user for the ticket
     * @throws AccessDeniedException if there is no current user
     */
    TicketPermissionContext getTicketPermissionInfo( int ticketID ) throws AccessDeniedException;

    /**
     * @param ticket the ticket
     * @return the permissions of the current user for the ticket
     * @throws AccessDeniedException if there is no current user
     */
    TicketPermissionContext getTicketPermissionInfo( TicketVO ticket ) throws AccessDeniedException;

    /**
     * @param ticketId the ID of the ticket
     * @return whether the current user can read the ticket
     */
    boolean checkCurrentUserCanReadTicket( int ticketId );

    /**
     * @param ticketID the ID of the ticket
     * @return whether the current user can change the ticket
     */
    boolean checkCurrentUserCanWriteTicket( int ticketID );

    /**
     * @param reaStepID the ID of the step
     * @return whether the current user can read the step
     */
    boolean checkCurrentUserCanReadReaStep( int reaStepID );

    /**
     * @param ticketID the ID of the ticket
     * @return whether the current user can change the owner of the ticket
     */
    boolean checkCanChangeOwnerInTicket( int ticketID );

    /**
     * @return whether the current user is a dispatcher
     */
    boolean isDispatcher();

    /**
     * @throws AccessDeniedException if the current user is no dispatcher
     */
    void throwExceptionIfCurrentUserIsNotDispatcher() throws AccessDeniedException;
}
