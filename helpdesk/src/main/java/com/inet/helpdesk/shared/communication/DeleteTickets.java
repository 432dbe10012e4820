package com.inet.helpdesk.shared.communication;

import java.io.IOException;

/**
 * Remote interface of the client to delete tickets.
 */
public interface DeleteTickets {

    /**
     * @param ticketIds the ids of the tickets
     * @param onlyInquiries whether only inquiries (tickets not yet dispatched) are deleted
     * @param sessionId the session of the client
     * @param reason the text of the deletion
     * @throws IOException if the server fails
     */
    void executeDelete( int[] ticketIds, boolean onlyInquiries, int sessionId, String reason ) throws IOException;
}
