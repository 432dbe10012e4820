package com.inet.helpdesk.core.data;

import java.sql.ResultSet;

/**
 * Gives the quick tickets to the Swing client as result sets; registered at the server plugin manager.
 */
public interface SwingClientQuickTicketResultSetGenerator
{
    /**
     * @return all quick tickets, ordered by name
     */
    ResultSet getAllQuickTicketsOrderedByBezeichnung();

    /**
     * @param id the ID of the quick ticket
     * @return the quick ticket
     */
    ResultSet getQuickTicketById( int id );
}
