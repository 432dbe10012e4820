package com.inet.helpdesk.core.ticketmanager;

/**
 * Interface for linking a ticket with another.
 *
 */
public interface TicketLinking {

    /**
     * Returns whether there is a link in both directions or not between the two tickets.
     * 
     * @param ticketID1
     *                      First ticket
     * @param ticketID2
     *                      Second ticket
     * @return true if both tickets are linked to each other
     */
    boolean bidirectionalLinkExistsbetween(int ticketID1, int ticketID2);

    /**
     * Adds a link between two ticket in both directions, which means that:
     * <ul>
     * <li><code>ticketID1</code> has a link to <code>ticketID2</code></li>
     * <li><code>ticketID2</code> has a link to <code>ticketID1</code></li>
     * </ul>
     *
     * @param ticketID1
     *                      First ticket
     * @param ticketID2
     *                      Second ticket
     */
    void addBidirectionalLinkBetween(final int ticketID1, final int ticketID2);

    /**
     * Sets a link from <code>sourceTicketID</code> to <code>targetTicketID</code>.
     *
     * @param sourceTicketID - ID of the ticket which gets linked to <code>targetTicketID</code>
     * @param targetTicketID - ID of the ticket which <code>sourceTicketID</code> gets linked to.
     */
    void addUniDirectionalLink(final int sourceTicketID, final int targetTicketID);

    /**
     * Removes a link between two ticket in both directions, which means that:
     * <ul>
     * <li>There is no link from <code>ticketID1</code> to <code>ticketID2</code></li>
     * <li>There is no link from <code>ticketID2</code> to <code>ticketID1</code></li>
     * </ul>
     *
     * @param ticketID1
     *                      First ticket
     * @param ticketID2
     *                      Second ticket
     */
    void removeBiDirectionalLinkBetween(final int ticketID1, final int ticketID2);

    /**
     * Removes a link from <code>sourceTicketID</code> to <code>targetTicketID</code> only.
     *
     * @param sourceTicketID - ID of the ticket whose link is removed
     * @param targetTicketID - ID of the ticket the link points to
     */
    void removeUniDirectionalLinkBetween(final int sourceTicketID, final int targetTicketID);

}
