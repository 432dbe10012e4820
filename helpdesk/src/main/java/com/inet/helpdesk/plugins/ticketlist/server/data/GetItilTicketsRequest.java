package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Data to get the tickets to link
 */
@JsonData
public class GetItilTicketsRequest {

    /**
     * Primitive, so an unset ticket id reads as 0.
     */
    private int ticketId;

    private String searchterm;

    private SearchLinkableTicketsRequest.Mode mode;

    private List<Integer> itilfilter;

    /**
     * Private, so no other class can create an instance directly.
     */
    private GetItilTicketsRequest() {
    }

    /**
     * The ticket id for the target ticket.
     * 
     * @return the ticket id
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * @return the search term from the ui
     */
    public String getSearchterm() {
        return searchterm;
    }

    /**
     * The mode we show.
     * 
     * @return the mode
     */
    public SearchLinkableTicketsRequest.Mode getMode() {
        return mode;
    }

    /**
     * @return the ITIL type ids to filter by
     */
    public List<Integer> getItilfilter() {
        // Returned as stored, so changes made by the caller affect this request.
        return itilfilter;
    }

}
