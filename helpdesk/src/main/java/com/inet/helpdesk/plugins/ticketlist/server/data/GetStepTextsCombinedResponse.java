/*
 * Returns one combined text in two forms, HTML and plain, both fixed at construction.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetStepTextsCombinedResponse {

    private String combinedTextHtml;

    private String combinedTextPlain;

    /**
     * Both strings are stored as passed, with no check that they match.
     */
    public GetStepTextsCombinedResponse(String combinedTextHtml, String combinedTextPlain) {
        this.combinedTextHtml = combinedTextHtml;
        this.combinedTextPlain = combinedTextPlain;
    }
}
