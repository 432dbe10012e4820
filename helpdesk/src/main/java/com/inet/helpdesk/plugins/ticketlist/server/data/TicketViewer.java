package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * TicketViewer DTO for JSON serialization.
 */
@JsonData
public class TicketViewer {

    private GUID userID;

    private boolean hasTicketLock;

    private String clientID;

    /**
     * Constructor for JSON serialization.
     */
    private TicketViewer() {
        // for JSON
    }

    /**
     * Creates a new viewer DTO.
     *
     * @param userID the ID of the user.
     * @param clientID the client ID that has the ticket lock.
     * @param hasTicketLock if the user has a lock for the ticket.
     */
    public TicketViewer(GUID userID, String clientID, boolean hasTicketLock) {
        // Values are stored as passed. Nothing ties clientID to hasTicketLock, so a client ID may
        // come with a false lock flag.
        this.userID = userID;
        this.clientID = clientID;
        this.hasTicketLock = hasTicketLock;
    }

}
