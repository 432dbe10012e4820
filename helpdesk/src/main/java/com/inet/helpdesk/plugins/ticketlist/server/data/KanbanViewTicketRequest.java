/*
 * Request pairing a Kanban view id with a ticket id.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class KanbanViewTicketRequest {

    private String viewId;

    /**
     * Integer rather than int, so it may be null.
     */
    private Integer ticketId;

    private KanbanViewTicketRequest() {
       //hide default constructor
    }

    public String getViewId() {
        return viewId;
    }

    public Integer getTicketId() {
        return ticketId;
    }
}
