package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class HideTicketPageHintsRequest {

    /**
     * Key of the hint to hide. It has no default, so it stays null unless set.
     */
    private String hintKey;

    private HideTicketPageHintsRequest(){}

    public String getHintKey() {
        return hintKey;
    }
}
