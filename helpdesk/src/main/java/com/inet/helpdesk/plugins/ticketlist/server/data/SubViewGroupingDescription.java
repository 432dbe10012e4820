package com.inet.helpdesk.plugins.ticketlist.server.data;

/**
 * An option to group a ticket view into sub views.
 */
public class SubViewGroupingDescription {

    private String  key;
    private String  displayName;
    private boolean supportsTokenizeGroupingValues;
    private boolean supportsHideSubnodeTickets;

    /**
     * Creates the description.
     * @param key the key of the grouping
     * @param displayName the display name
     * @param supportsTokenizeGroupingValues whether the grouping values can be split into tokens
     * @param supportsHideSubnodeTickets whether the tickets of sub nodes can be hidden
     */
    public SubViewGroupingDescription( String key, String displayName, boolean supportsTokenizeGroupingValues, boolean supportsHideSubnodeTickets ) {
        this.key = key;
        this.displayName = displayName;
        this.supportsTokenizeGroupingValues = supportsTokenizeGroupingValues;
        this.supportsHideSubnodeTickets = supportsHideSubnodeTickets;
    }

    /**
     * @return the key of the grouping
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }
}
