package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.ticket.TicketViewInfo;

/**
 * Request for ticket view save or update.
 */
public class TicketViewSaveRequestData extends AbstractRequestData {

    private TicketViewInfo ticketView;

    /**
     * Creating an instance without arguments leaves ticketView null.
     */
    private TicketViewSaveRequestData() {
        // private constructor
    }

    /**
     * Create a new instance for the given ticket view.
     *
     * @param ticketView The ticket view that should be saved or updated.
     */
    public TicketViewSaveRequestData(TicketViewInfo ticketView) {
        // The view is stored as passed, with no copy and no null check.
        this.ticketView = ticketView;
    }

    /**
     * @return The ticket view that should be saved or updated.
     */
    public TicketViewInfo getTicketView() {
        return ticketView;
    }

}
