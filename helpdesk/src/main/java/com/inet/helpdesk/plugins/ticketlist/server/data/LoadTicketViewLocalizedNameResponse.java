/*
 * Returns a name, a description and a may-be-slow flag, all fixed in the constructor.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class LoadTicketViewLocalizedNameResponse {

    private String name;
    private String description;

    private boolean mayBeSlow;

    public LoadTicketViewLocalizedNameResponse(String name, String description, boolean mayBeSlow){
        this.name = name;
        this.description = description;
        this.mayBeSlow = mayBeSlow;
    }
}
