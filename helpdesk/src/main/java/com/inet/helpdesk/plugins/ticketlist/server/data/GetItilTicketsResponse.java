/*
 * Carries one batch of linkable tickets together with the ITIL type descriptions and a
 * more-results flag, all fixed at construction.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class GetItilTicketsResponse {

    private List<ItilLinkableTicket> linkableTickets;

    private List<ItilTypeDescription> itilTypes;

    /**
     * Stored exactly as passed; nothing here checks it against the size of linkableTickets.
     */
    private boolean hasMore;

    public GetItilTicketsResponse(List<ItilLinkableTicket> linkableTickets,
            List<ItilTypeDescription> itilTypes,
            boolean hasMore) {
        this.linkableTickets = linkableTickets;
        this.itilTypes = itilTypes;
        this.hasMore = hasMore;
    }

}
