/*
 * Wraps a single summary string set in the constructor.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetSummarizeTicketWithAIReponse {

    private String summary;

    public GetSummarizeTicketWithAIReponse(String summary) {
        this.summary = summary;
    }
}
