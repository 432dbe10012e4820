package com.inet.helpdesk.plugins.ticketlist.api.data;

/**
 * The value of a ticket field as the web client shows it: the raw value as string, the display value, a description
 * (tooltip) and an optional hyperlink.
 */
public class TicketValue {

    private String value;
    private String displayValue;
    private String description;
    private String hyperlink;

    /**
     * Creates a value.
     * @param value the raw value as string
     * @param displayValue the value to show
     * @param description the description or null
     * @param hyperlink the hyperlink or null
     */
    public TicketValue( String value, String displayValue, String description, String hyperlink ) {
        this.value = value;
        this.displayValue = displayValue;
        this.description = description;
        this.hyperlink = hyperlink;
    }

    /**
     * @return the raw value as string
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the value to show
     */
    public String getDisplayValue() {
        return displayValue;
    }

    /**
     * @return the description or null
     */
    public String getDescription() {
        return description;
    }
}
