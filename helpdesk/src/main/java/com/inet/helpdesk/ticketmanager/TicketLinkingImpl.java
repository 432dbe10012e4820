/*
 * Keeps links between tickets as the set of linked ticket IDs held on each ticket. Every operation
 * reads a ticket through the reader, changes the set from getLinkedTickets, and writes the whole
 * set back through the manipulator under the links field, but only when the set actually changed.
 * Both-way operations are made of two one-way changes.
 */
package com.inet.helpdesk.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.TicketLinking;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.util.Set;

/**
 * Manages links between tickets.
 */
public class TicketLinkingImpl implements TicketLinking
{
  private TicketReader reader;
  private TicketManipulator manipulator;

  public TicketLinkingImpl( TicketReader reader, TicketManipulator manipulator )
  {
    this.reader = reader;
    this.manipulator = manipulator;
  }

  @Override
  public boolean bidirectionalLinkExistsbetween( int ticket1, int ticket2 )
  {
    TicketVO ticket = reader.getTicket( ticket1 );
    Set<Integer> linkedTickets = ticket.getLinkedTickets();
    // Checks one direction first, so a missing forward link costs only a single ticket read.
    if( !linkedTickets.contains( ticket2 ) )
    {
      return false; // ticket 1 is not linked to ticket 2. No need to look into the linked tickets of ticket 2.
    }

    TicketVO otherTicket = reader.getTicket( ticket2 );
    linkedTickets = otherTicket.getLinkedTickets();
    return linkedTickets.contains( ticket1 );
  }

  @Override
  public void addBidirectionalLinkBetween( int ticket1, int ticket2 )
  {
    // The two writes are independent. Adding an existing link writes nothing, so if ticket 5
    // already lists 7, a call with (5, 7) only updates ticket 7.
    addUniDirectionalLink( ticket1, ticket2 );
    addUniDirectionalLink( ticket2, ticket1 );
  }

  @Override
  public void addUniDirectionalLink( int fromTicket, int toTicket )
  {
    TicketVO fromTicketVO = reader.getTicket( fromTicket );
    Set<Integer> linkedTickets = fromTicketVO.getLinkedTickets();
    // Set.add returns false for a duplicate, which skips the update entirely.
    if( linkedTickets.add( toTicket ) )
    {
      MutableTicketData data = new MutableTicketData();
      // The full set is stored, replacing the ticket's previous link list.
      data.put( Tickets.FIELD_LINKS, linkedTickets );
      manipulator.updateTicketData( fromTicket, data );
    }
  }

  @Override
  public void removeBiDirectionalLinkBetween( int ticket1, int ticket2 )
  {
    // Both tickets are read before either write, so a missing ticket is met before any change is
    // made.
    TicketVO firstTicket = reader.getTicket( ticket1 );
    TicketVO secondTicket = reader.getTicket( ticket2 );

    // first ticket -> second ticket
    Set<Integer> linkedTickets = firstTicket.getLinkedTickets();
    if( linkedTickets.remove( ticket2 ) )
    {
      MutableTicketData data = new MutableTicketData();
      data.put( Tickets.FIELD_LINKS, linkedTickets );
      manipulator.updateTicketData( ticket1, data );
    }

    // second ticket -> first ticket
    linkedTickets = secondTicket.getLinkedTickets();
    if( linkedTickets.remove( ticket1 ) )
    {
      MutableTicketData data = new MutableTicketData();
      data.put( Tickets.FIELD_LINKS, linkedTickets );
      manipulator.updateTicketData( ticket2, data );
    }
  }

  @Override
  public void removeUniDirectionalLinkBetween( int ticket1, int ticket2 )
  {
    TicketVO fromTicketVO = reader.getTicket( ticket1 );
    Set<Integer> linkedTickets = fromTicketVO.getLinkedTickets();
    // Removing a link that is absent writes nothing.
    if( linkedTickets.remove( ticket2 ) )
    {
      MutableTicketData data = new MutableTicketData();
      data.put( Tickets.FIELD_LINKS, linkedTickets );
      manipulator.updateTicketData( ticket1, data );
    }
  }

}
