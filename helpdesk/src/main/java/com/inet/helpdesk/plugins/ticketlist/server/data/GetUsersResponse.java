/*
 * Returns a list of users tagged with a response number.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketUser;

import java.util.List;

@JsonData
public class GetUsersResponse {

    private List<TicketUser> users;

    /**
     * Set from the constructor argument; the private no-argument constructor leaves it at 0 and
     * users null.
     */
    private int responseNumber;

    private GetUsersResponse(){}

    public GetUsersResponse( int responseNumber, List<TicketUser> users ) {
        this.responseNumber = responseNumber;
        this.users = users;
    }

}
