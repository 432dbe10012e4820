/*
 * Holds two groups of ticket links for one reply, each with its own search phrase and display
 * name: one group for a user and one for a location. The constructor stores every argument
 * unchanged, and the class offers no getters.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

@JsonData
public class GetHistoryTicketsResponse {

    private String userSearchPhrase;

    private String userDisplayName;

    private List<TicketLink> userTickets;

    private String locationSearchPhrase;

    private String locationDisplayName;

    private ArrayList<TicketLink> locationTickets;

    /**
     * Keeps the caller's list objects themselves rather than copies, so changes the caller makes
     * to those lists afterwards show up here.
     */
    public GetHistoryTicketsResponse( String userSearchPhrase, String userDisplayName, List<TicketLink> userTickets, String locationSearchPhrase,
                               String locationDisplayName, ArrayList<TicketLink> locationTickets ) {
        this.userSearchPhrase = userSearchPhrase;
        this.userDisplayName = userDisplayName;
        this.userTickets = userTickets;
        this.locationSearchPhrase = locationSearchPhrase;
        this.locationDisplayName = locationDisplayName;
        this.locationTickets = locationTickets;
    }
}
