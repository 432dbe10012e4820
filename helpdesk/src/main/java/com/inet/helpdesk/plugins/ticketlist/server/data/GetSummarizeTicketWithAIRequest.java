/*
 * Request carrying a client id and a ticket id.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetSummarizeTicketWithAIRequest {

    private String clientId;

    /**
     * An Integer rather than an int, so this can be null.
     */
    private Integer ticketId;

    public String getClientId() {
        return clientId;
    }

    public Integer getTicketId() {
        return ticketId;
    }
}
