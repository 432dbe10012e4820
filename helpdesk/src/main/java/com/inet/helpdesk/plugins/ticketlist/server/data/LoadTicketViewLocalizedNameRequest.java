/*
 * Request with a phrase, a parent id, a grouping key and two boolean options.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class LoadTicketViewLocalizedNameRequest {

    private String phrase;

    private String parentId;

    private String subViewGroupingKey;

    /**
     * Both flags read false when unset, since false is the Java default.
     */
    private boolean tokenizeGroupingValues;

    private boolean hideSubnodeTickets;

    public String getPhrase() {
        return phrase;
    }

    public String getParentId() {
        return parentId;
    }

    public String getSubViewGroupingKey() {
        return subViewGroupingKey;
    }

    public boolean isTokenizeGroupingValues() {
        return tokenizeGroupingValues;
    }

    public boolean isHideSubnodeTickets() {
        return hideSubnodeTickets;
    }
}
