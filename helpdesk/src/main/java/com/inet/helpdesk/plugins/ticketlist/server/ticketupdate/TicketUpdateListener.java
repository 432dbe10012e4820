package com.inet.helpdesk.plugins.ticketlist.server.ticketupdate;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.Set;

/**
 * A listener which handles updates of tickets
 *
 */

public interface TicketUpdateListener {

    /**
     * Called if a ticket was updated
     * @param clientId The related id from the calling method.
     * @param ticket The updated ticket
     * @param reaStepIDs This ids of all REAs which have been added (can be null or empty if ticket has changed by other changes)
     */
    void ticketChanged(String clientId, TicketVO ticket, Set<Integer> reaStepIDs );

    /**
     * Called if links are changed.
     * @param clientId The related id of the client of the registered listener
     */
    void linksChanged(String clientId);

    /**
     * Called if user information have been changed and they need to be reloaded.
     * @param clientId The related id of the client of the registered listener
     */
    void userHistoryChanged(String clientId);
}
