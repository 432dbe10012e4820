/*
 * Fuzzy search request carrying a search phrase and an optional ticket id. ticketId is an Integer,
 * so it can be null, and any code that unboxes it must check for null first.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetFuzzySearchRequest
{
    private Integer ticketId;
    private String phrase;

    @SuppressWarnings("unused")
    private GetFuzzySearchRequest()
    {
    }

    /**
     * @return filtered ticket ID
     */
    public Integer getTicketId()
    {
        return ticketId;
    }

    /**
     * @return search phrase
     */
    public String getPhrase()
    {
        return phrase;
    }
}
