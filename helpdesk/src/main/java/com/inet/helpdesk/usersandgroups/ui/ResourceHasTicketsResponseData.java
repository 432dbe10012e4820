/*
 * JSON-mapped reply with one boolean, set only by the constructor and exposed read-only through
 * its getter.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.annotations.JsonData;

@JsonData
public class ResourceHasTicketsResponseData {
    private boolean hasTickets;


    public ResourceHasTicketsResponseData(boolean hasTickets) {
        this.hasTickets = hasTickets;
    }

    public boolean getHasTickets() {
        return hasTickets;
    }
}
