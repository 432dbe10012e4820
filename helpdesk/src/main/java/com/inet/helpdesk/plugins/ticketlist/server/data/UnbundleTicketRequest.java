package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Request for removing tickets from a bundled ticket.
 *
 */
@JsonData
public class UnbundleTicketRequest {

    private String clientId;

    /**
     * Both ids are primitives, so a missing value reads as 0. Nothing here checks that master and
     * slave differ.
     */
    private int slaveTicketId;

    private int masterTicketId;

    /**
     * Returns the current client ID.
     *
     * @return the client ID.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Returns the ticket id of the master to remove the slave from bundling.
     * @return the ticket id
     */
    public int getMasterTicketId() {
        return masterTicketId;
    }

    /**
     * Return the ticket id of the slave to remove from bundling.
     * @return the ticket id
     */
    public int getSlaveTicketId() {
        return slaveTicketId;
    }
}
