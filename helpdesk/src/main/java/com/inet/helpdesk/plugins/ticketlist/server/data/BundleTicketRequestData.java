package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Bundle ticket class for the bundle ticket request
 */
@JsonData
public class BundleTicketRequestData
{

  /**
   * ticketIds stays null and masterTicket becomes 0 when the client leaves them out, since an int
   * cannot be null.
   */
  private int[] ticketIds;

  private int masterTicket;

  /**
   * @return {@link #ticketIds}
   */
  public int[] getTicketIds()
  {
    return ticketIds;
  }

  /**
   * @param ticketIds {@link #ticketIds}
   */
  public void setTicketIds(int[] ticketIds)
  {
    this.ticketIds = ticketIds;
  }

  /**
   * @return {@link #masterTicket}
   */
  public int getMasterTicket()
  {
    return masterTicket;
  }

  /**
   * @param masterTicket {@link #masterTicket}
   */
  public void setMasterTicket( int masterTicket )
  {
    this.masterTicket = masterTicket;
  }

}
