/*
 * Wraps a single string of combined recipients, set once in the constructor.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetStepEmailUsersCombinedResponse {

    private String combinedRecipients;

    public GetStepEmailUsersCombinedResponse(String combinedRecipients) {
        this.combinedRecipients = combinedRecipients;
    }
}
