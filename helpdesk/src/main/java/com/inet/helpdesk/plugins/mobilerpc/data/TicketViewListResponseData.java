package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.ticket.TicketViewInfo;

import java.util.List;

/**
 * Response for listing all available ticket views for the current user.
 */
@JsonData
public class TicketViewListResponseData {

    private List<TicketViewInfo> ticketViews;

    /**
     * Creating an instance without arguments leaves the list null.
     */
    private TicketViewListResponseData() {
        // private constructor
    }

    /**
     * Creates the response data for a ticket view list request.
     *
     * @param ticketViews the ticket view infos for the current user
     */
    public TicketViewListResponseData(List<TicketViewInfo> ticketViews ) {
        // The list is kept by reference, not copied, so later changes to it appear in the
        // response.
        this.ticketViews = ticketViews;
    }

    /**
     * @return List of ticket view infos for the current user.
     */
    public List<TicketViewInfo> getTicketViews() {
        return ticketViews;
    }

}
