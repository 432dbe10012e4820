package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Request data to create the escalation action
 *
 */
public class EscalationRequestData extends AbstractRequestData {

    /**
     * Both ids default to -1, so a request that omits them carries -1 rather than 0.
     */
    private int ticketId = -1;

    private int resourceId = -1;

    /**
     * A default constructor
     */
    public EscalationRequestData() {
        // do nothing
    }

    /**
     * A constructor of the class
     * @param ticketId the ticket ID
     * @param resourceId the resource ID
     */
    public EscalationRequestData(int ticketId, int resourceId) {
        // The values are stored unchecked, so negative ids pass through unchanged.
        this.ticketId = ticketId;
        this.resourceId = resourceId;
    }

    /**
     * Gets the ticket ID
     *
     * @return the ticket ID
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * Gets the resource ID
     *
     * @return the resource ID
     */
    public int getResourceId() {
        return resourceId;
    }
}
