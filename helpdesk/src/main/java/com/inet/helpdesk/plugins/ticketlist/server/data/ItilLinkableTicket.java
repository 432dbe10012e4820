/*
 * Describes one ticket that can be linked, by ticket id, status id, subject and ITIL id, all set
 * in the constructor.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class ItilLinkableTicket {

    private int ticketId;

    private int statusId;

    private String subject;

    private int itilId;

    public ItilLinkableTicket( int ticketId, int statusId, String subject, int itilId ) {
        this.ticketId = ticketId;
        this.statusId = statusId;
        this.subject = subject;
        this.itilId = itilId;
    }

    /**
     * @return the itilId of the ticket
     */
    public int getItilId() {
        // The only getter; the other fields have no accessor in this class.
        return itilId;
    }

}
