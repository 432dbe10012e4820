package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Defines data from Client
 * 
 */
@JsonData
public class SearchLinkableTicketsRequest
{
  private int currentTicketId;

  private String term;

  /**
   * There is no default, so mode stays null unless it is set.
   */
  private Mode mode;

  /**
   * Result item of the linkable ticket search; SearchLinkableTicketsResponse holds a list of them.
   */
  @JsonData
  public static class LinkableTicket
  {
    private int ticketId;

    private int statusId;

    private String subject;

    private boolean linkAddPossible;

    /**
     * Create a new LinkableTicket object
     * 
     * @param ticketId the id of the ticket
     * @param statusId the status id of the ticket
     * @param subject the ticket subject
     * @param linkAddPossible whether a link can be added to this ticket
     */
    public LinkableTicket( int ticketId, int statusId, String subject, boolean linkAddPossible )
    {
      this.ticketId = ticketId;
      this.statusId = statusId;
      this.subject = subject;
      this.linkAddPossible = linkAddPossible;
    }

  }

  public enum Mode
  {
    normal, itilSlave, itilMaster
  }

  /**
   * @return the currentTicketId
   */
  public int getCurrentTicketId()
  {
    // An int, so it is 0 when not sent.
    return currentTicketId;
  }

  /**
   * @return the term
   */
  public String getTerm()
  {
    return term;
  }

  /**
   * @return the mode describing the type of linking done for the {@link #currentTicketId}
   */
  public Mode getMode()
  {
    return mode;
  }
}
