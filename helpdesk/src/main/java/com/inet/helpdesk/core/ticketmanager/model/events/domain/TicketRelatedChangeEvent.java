package com.inet.helpdesk.core.ticketmanager.model.events.domain;

/**
 *
 * Describes the type of a changed ticket related entity.
 *
 */
public class TicketRelatedChangeEvent
{

    /**
     * This is the type for ticketLink entities.
     */
    public static final String TYPE_TICKET_LINK = "ticketLink";

    /**
     * This is the type for user history entities.
     */
    public static final String TYPE_USER_HISTORY = "userHistory";

    /**
     * This is the type for ticket fields.
     */
    public static final String TYPE_TICKET_FIELD = "ticketField";

    public static final String TYPE_USER_FIELD = "userField";

    public static final String TYPE_LAST_EDITOR = "lastEditor";

    public static final String TYPE_OWNER = "ticketOwner";

    public static final String TYPE_REASTEPS = "reaSteps";

    private String type;

    /**
     * The type is stored as given, without being checked against the TYPE_ constants, and null is
     * accepted.
     */
    public TicketRelatedChangeEvent( String type )
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

}
