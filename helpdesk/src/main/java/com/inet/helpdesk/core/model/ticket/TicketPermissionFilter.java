package com.inet.helpdesk.core.model.ticket;

import java.io.IOException;

/**
 * Restricts the permissions of the current user for a ticket further (e.g. by the task of a process);
 * registered at the server plugin manager.
 */
public interface TicketPermissionFilter
{
    /**
     * @param ticket the ticket
     * @param permInfo the permissions, to restrict
     * @throws IOException if the data of the filter can't be read
     */
    void filterPermissions( Ticket ticket, TicketPermissionsInfo permInfo ) throws IOException;
}
