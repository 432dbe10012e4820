package com.inet.helpdesk.core.ticketmanager.ui.model;

/**
 * A hint that a ticket page extension shows on the page of a ticket. Serialized as JSON for the client.
 */
public class TicketPageHint
{
    private String extensionName;

    private String extensionDisplayName;

    private String hintKey;

    private String title;

    private String message;

    /**
     * @param extensionName the name of the extension that gives the hint
     * @param extensionDisplayName the display name of the extension
     * @param hintKey the key of the hint, unique for the extension
     * @param title the title of the hint
     * @param message the message of the hint
     */
    public TicketPageHint( String extensionName, String extensionDisplayName, String hintKey, String title, String message )
    {
        this.extensionName = extensionName;
        this.extensionDisplayName = extensionDisplayName;
        this.hintKey = hintKey;
        this.title = title;
        this.message = message;
    }

    /** @return the name of the extension that gives the hint */
    public String getExtensionName()
    {
        return extensionName;
    }

    /** @return the key of the hint, which a user can hide */
    public String getKey()
    {
        return hintKey;
    }

    /** @return the message of the hint */
    public String getMessage()
    {
        return message;
    }
}
