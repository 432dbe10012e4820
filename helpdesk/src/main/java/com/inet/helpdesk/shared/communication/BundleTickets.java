package com.inet.helpdesk.shared.communication;

import java.io.IOException;

/**
 * Remote interface of the client to bundle tickets under a master ticket.
 */
public interface BundleTickets {

    /**
     * Bundles the sub tickets under the master ticket.
     * @param masterTicket the id of the master ticket
     * @param subTickets the ids of the sub tickets, separated by commas
     * @param attFlag whether the attachments of the sub tickets are taken over
     * @param sessionId the session of the client
     * @throws IOException if the server fails
     */
    void executeBundlingTickets( Integer masterTicket, String subTickets, boolean attFlag, Integer sessionId ) throws IOException;
}
