/*
 * Declares storage access for ticket views: loading all stored views, creating one and getting its
 * new id back, changing or deleting one by id, and filtering tickets by a list of view conditions.
 */
package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.ticket.TicketViewCondition;
import com.inet.helpdesk.core.model.ticket.TicketViewInfo;

import java.util.List;

public interface TicketViewDataConnector {

   List<TicketViewInfo> fetchAllTicketViews() throws ServerDataException;

   int createTicketView( TicketViewInfo info ) throws ServerDataException;

   /**
    * Takes the id and single values rather than a whole TicketViewInfo; the translation-aware
    * update takes the full info object.
    */
   void updateTicketView( int ticketViewID, boolean isTransient, int ownerID, List<TicketViewCondition> conditions) throws ServerDataException;

   void updateTicketViewWithTranslations( TicketViewInfo info ) throws ServerDataException;

   void deleteTicketView( int ticketViewID ) throws ServerDataException;

   FilterTicketsResult filterTickets( List<TicketViewCondition> conditions ) throws ServerDataException;

}
