package com.inet.helpdesk.core.data;

import java.util.List;

/**
 * Called when the maintenance deletes tickets, so the data of other parts can be removed with them;
 * registered at the server plugin manager.
 */
public interface TicketDeletionMaintenanceListener
{
    /**
     * @param deletedIds the IDs of the deleted tickets
     * @throws ServerDataException if the data of the tickets can't be removed
     */
    void ticketsDeleted( List<Integer> deletedIds ) throws ServerDataException;
}
