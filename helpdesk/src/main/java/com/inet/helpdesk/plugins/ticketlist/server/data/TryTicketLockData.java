package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Data transfer object for asking for a ticket lock.
 */
@JsonData
public class TryTicketLockData {

    private String clientID;

    /**
     * Primitive fields cannot be null. If the request omits them, ticketId reads as 0 and
     * writeLock as false.
     */
    private int ticketId;

    private boolean writeLock;

    /**
     * @return the client ID
     */
    public String getClientID() {
        return clientID;
    }

    /**
     * @return the ticket id for which the lock is requested
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * @return true, if a write lock should be created
     */
    public boolean isWriteLock() {
        return writeLock;
    }

}
