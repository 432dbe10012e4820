/*
 * Request naming a ticket, a list of step ids and two boolean options, read back through plain
 * getters.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class GetStepTextsCombinedRequest {

    private int ticketId;

    private List<Integer> stepIds;

    private boolean quotation;

    private boolean wrapWithDefaultFont;

    /**
     * Private, so instances can only come from within the class or by reflection; unset booleans
     * stay false.
     */
    private GetStepTextsCombinedRequest(){}

    public int getTicketId() {
        return ticketId;
    }

    public List<Integer> getStepIds() {
        return stepIds;
    }

    public boolean isQuotation() {
        return quotation;
    }

    public boolean isWrapWithDefaultFont() {
        return wrapWithDefaultFont;
    }
}
