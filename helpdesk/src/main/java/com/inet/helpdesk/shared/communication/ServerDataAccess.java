package com.inet.helpdesk.shared.communication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;

/**
 * Remote interface of the clients to read settings and states of the server.
 */
public interface ServerDataAccess {

    /**
     * @return the settings of the server that the clients need
     * @throws IOException if the server fails
     */
    Properties getServerSettings() throws IOException;

    /**
     * @param ticketId the id of a ticket
     * @return the name of the user who edits the ticket, or null
     * @throws IOException if the server fails
     */
    String getTicketLockHolder( int ticketId ) throws IOException;

    /**
     * @param questions the states the client asks for, by key
     * @return the answers by key
     * @throws IOException if the server fails
     */
    Properties checkUpdateState( Properties questions ) throws IOException;

    /**
     * @param language the language of the labels
     * @return the fields and their labels
     * @throws IOException if the server fails
     */
    FieldInformation getFieldInformation( String language ) throws IOException;

    /**
     * @param ticketIds the ids of tickets
     * @return the timelines of the tickets
     * @throws IOException if the server fails
     */
    ArrayList<TicketTimelineInformations> getTimelinesForTicket( int[] ticketIds ) throws IOException;
}
