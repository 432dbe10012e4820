package com.inet.helpdesk.plugins.ticketlist.server.data;

/**
 * Whether a ticket field is hidden in a page layout, and whether it is mandatory (a mandatory field is never hidden).
 */
public class TicketFieldVisibility {

    private String  ticketFieldKey;
    private boolean hidden;
    private boolean mandatory;

    /** For the JSON reader. */
    private TicketFieldVisibility() {
    }

    /**
     * Creates the visibility of a field that is not mandatory.
     * @param ticketFieldKey the key of the field
     * @param hidden whether the field is hidden
     */
    public TicketFieldVisibility( String ticketFieldKey, boolean hidden ) {
        this( ticketFieldKey, hidden, false );
    }

    /**
     * Creates the visibility of a field.
     * @param ticketFieldKey the key of the field
     * @param hidden whether the field is hidden
     * @param mandatory whether the field is mandatory
     */
    public TicketFieldVisibility( String ticketFieldKey, boolean hidden, boolean mandatory ) {
        this.ticketFieldKey = ticketFieldKey;
        this.hidden = hidden;
        this.mandatory = mandatory;
    }

    /**
     * @return the key of the field
     */
    public String getTicketFieldKey() {
        return ticketFieldKey;
    }

    /**
     * @return whether the field is hidden
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * @param hidden whether the field is hidden
     */
    public void setHidden( boolean hidden ) {
        this.hidden = hidden;
    }

    /**
     * @return whether the field is mandatory
     */
    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * @param mandatory whether the field is mandatory
     */
    public void setMandatory( boolean mandatory ) {
        this.mandatory = mandatory;
    }
}
