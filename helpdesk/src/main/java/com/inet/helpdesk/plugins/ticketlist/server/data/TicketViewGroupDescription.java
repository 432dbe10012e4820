package com.inet.helpdesk.plugins.ticketlist.server.data;

/**
 * The category of a ticket view: its key, display name and description.
 */
public class TicketViewGroupDescription {

    private String key;
    private String displayName;
    private String description;

    /** For the JSON reader. */
    private TicketViewGroupDescription() {
    }

    /**
     * Creates the description.
     * @param key the key of the category
     * @param displayName the display name
     * @param description the description
     */
    public TicketViewGroupDescription( String key, String displayName, String description ) {
        this.key = key;
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * @return the key of the category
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

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }
}
