/*
 * Declares the operations for maintaining ticket views: refreshing views after given tickets
 * change, creating, updating and deleting views, and asking which tickets a view holds or which
 * views belong to a user. Every operation can fail with ServerDataException.
 */
package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.ticket.TicketViewInfo;

import java.util.List;
import java.util.function.Predicate;

public interface TicketViewController {

   void updateForTickets( List<Integer> ticketIDs ) throws ServerDataException;

   void updateForTicket( int ticketID ) throws ServerDataException;

   /**
    * Takes a predicate over view descriptions, so callers choose the views to refresh by any
    * property of TicketViewInfo.
    */
   void updateTicketViewsThat( Predicate<TicketViewInfo> condition ) throws ServerDataException;

   void createTicketView( TicketViewInfo ticketView ) throws ServerDataException;

   void deleteTicketView( int ticketViewID ) throws ServerDataException;

   void updateTicketView( TicketViewInfo ticketView ) throws ServerDataException;

   boolean isContainedInView( int ticketViewID, int ticketID ) throws ServerDataException;

   TicketViewInfo getTicketView( int ticketViewID ) throws ServerDataException;

   List<TicketViewInfo> getTicketViewsForUser( int userID ) throws ServerDataException;

   List<Integer> getIdsOfTicketsContainedInView( int ticketViewID ) throws ServerDataException;
}
