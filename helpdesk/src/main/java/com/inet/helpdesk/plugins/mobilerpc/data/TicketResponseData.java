package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.ticket.Ticket;

import java.util.ArrayList;

/**
 * The data with the requested ticket information list
 */
@JsonData
public class TicketResponseData
{

  /**
   * the fetched tickets
   */
  private ArrayList<Ticket> nextTickets;
  /**
   * Stays -1 until setSearchId is called. The ticket list stays null until setTicketList is
   * called, and getTicketList returns that same list.
   */
  private int searchId = -1;

  /**
   * @param tickets the list of tickets to send
   */
  public void setTicketList( ArrayList<Ticket> tickets )
  {
    this.nextTickets = tickets;
  }

  /**
   * @return the fetched tickets
   */
  public ArrayList<Ticket> getTicketList()
  {
    return nextTickets;
  }

  /**
   * @param searchId the used searchId
   */
  public void setSearchId( int searchId )
  {
    this.searchId = searchId;
  }

  /**
   * @return the used searchId
   */
  public int getSearchId()
  {
    return searchId;
  }
}
