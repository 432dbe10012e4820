package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class SaveInquiryResponseData
{

  /**
   * Stays -1 unless setTicket runs. errormessage stays empty unless set, so neither is null in the
   * response.
   */
  private int ticket = -1;

  private String errormessage = "";

  /**
   * @param ticket the created ticket
   */
  public void setTicket( int ticket )
  {
    this.ticket = ticket;
  }

  /**
   * @param errormessage the error message
   */
  public void setErrormessage( String errormessage )
  {
    this.errormessage = errormessage;
  }
}
