package com.inet.helpdesk.config;

/**
 * The prefixes that mark a ticket number in the subject of an e-mail, e.g. "TicketID".
 */
public class TicketIdDefList extends ConfigList<String> {

    private static final long serialVersionUID = 1L;

    /**
     * @param value the list as JSON
     * @return the list
     */
    public static TicketIdDefList valueOf( String value ) {
        return valueOf( value, TicketIdDefList.class );
    }
}
