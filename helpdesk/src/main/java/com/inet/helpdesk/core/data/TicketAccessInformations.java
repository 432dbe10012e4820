package com.inet.helpdesk.core.data;

/**
 * Who has the tickets of a bundle open: the session that edits them and the sessions that read them.
 */
public interface TicketAccessInformations
{
    /**
     * @param sessionId the ID of a session
     * @return whether the session has the ticket open
     */
    boolean isInTicket( int sessionId );

    /**
     * @return the display name of the user who edits the ticket, null if nobody does
     */
    String getTicketOwnerName();

    /**
     * @return the ID of the session that edits the ticket, -1 if none
     */
    int getTicketOwnerSessionId();
}
