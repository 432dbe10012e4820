package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * DTO for unread state request.
 */
@JsonData
public class UnreadRequestData {

    private List<Integer> ticketIds;

    /**
     * Null means the request names no specific step.
     */
    private Integer stepId;

    /**
     * Defaults to true, so a request that omits the flag marks the tickets as unread.
     */
    private boolean unread = true;

    /**
     * @return the list of tickets to mark
     */
    public List<Integer> getTicketIDs() {
        return ticketIds;
    }

    /**
     * @return a step ID to mark the specific step
     */
    public Integer getStepId() {
        return stepId;
    }

    /**
     * @return true, if the tickets should be marked as unread
     */
    public boolean isUnread() {
        return unread;
    }

}
