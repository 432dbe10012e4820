package com.inet.helpdesk.core.data;

import java.util.Collection;

/**
 * The tickets that match the conditions of a ticket view, split into read and unread tickets.
 */
public class FilterTicketsResult
{
    private final Collection<Integer> readTicketIds;

    private final Collection<Integer> unreadTicketIds;

    /**
     * @param readTicketIds the IDs of the read tickets
     * @param unreadTicketIds the IDs of the unread tickets
     */
    public FilterTicketsResult( Collection<Integer> readTicketIds, Collection<Integer> unreadTicketIds )
    {
        this.readTicketIds = readTicketIds;
        this.unreadTicketIds = unreadTicketIds;
    }

    /**
     * @return the IDs of the read tickets
     */
    public Collection<Integer> getReadTicketIds()
    {
        return readTicketIds;
    }

    /**
     * @return the IDs of the unread tickets
     */
    public Collection<Integer> getUnreadTicketIds()
    {
        return unreadTicketIds;
    }
}
