package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The data to request infos for the answering process
 */
public class TicketAnswerRequestData extends AbstractRequestData
{

  /**
   * The id of the ticket.
   */
  private int ticketId = -1;
  /**
   * Defaults to 0, while ticketId defaults to -1.
   */
  private int lastTicketVersion;
  private boolean answerAll;
  private boolean htmlContent;

  /**
   * Leaves ticketId at -1, lastTicketVersion at 0 and both flags false.
   */
  public TicketAnswerRequestData()
  {
  }

  /**
   * Create a new instance
   *
   * @param ticketId the ticket id
   * @param lastTicketVersion the ticket version
   * @param answerAll true if answerAll
   * @param htmlContent true if the content is formatted in html
   */
  public TicketAnswerRequestData( int ticketId, int lastTicketVersion, boolean answerAll, boolean htmlContent )
  {
    // Stored as given with no checks.
    this.ticketId = ticketId;
    this.lastTicketVersion = lastTicketVersion;
    this.answerAll = answerAll;
    this.htmlContent = htmlContent;
  }

  /**
   *
   * @return the ticket-id
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * @return the ticket version
   */
  public int getLastTicketVersion()
  {
    return lastTicketVersion;
  }

  /**
   * @return the answerAll
   */
  public boolean isAnswerAll()
  {
    return answerAll;
  }

  /**
   * @return the htmlContent
   */
  public boolean isHtmlContent()
  {
    return htmlContent;
  }
}
