/*
 * Request naming a ticket, some of its step ids and a flag string, read back through three plain
 * getters.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class GetStepEmailUsersCombinedRequest {

    private int ticketId;

    private List<Integer> stepIds;

    private String flag;

    /**
     * Being private, this constructor can only be reached from inside the class or by reflection.
     */
    private GetStepEmailUsersCombinedRequest(){}

    public int getTicketId() {
        return ticketId;
    }

    public List<Integer> getStepIds() {
        return stepIds;
    }

    public String getFlag() {
        return flag;
    }
}
