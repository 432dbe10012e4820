package com.inet.helpdesk.plugins.ticketlist.server.data;

/**
 * An extension shown on the ticket page: its id, display name and description.
 */
public class TicketPageExtensionDescription {

    private String id;
    private String displayName;
    private String description;

    /** For the JSON reader. */
    private TicketPageExtensionDescription() {
    }

    /**
     * Creates the description.
     * @param id the name of the extension
     * @param displayName the display name
     * @param description the description
     */
    public TicketPageExtensionDescription( String id, String displayName, String description ) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * @return the name of the extension
     */
    public String getId() {
        return id;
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
