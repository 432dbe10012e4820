package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * The data class for ReaStep Content requests (defaults to ticket content)
 */
@JsonData
public class ReaStepContentRequestData
{

  /**
   * -1 is kept when the JSON has no ticketId, so a missing id can be told apart from ticket 0.
   */
  private int ticketId = -1;

  private int reaStepId;

  /**
   * No setter or constructor sets this field, only the JSON parser. Objects built in code always
   * have false here.
   */
  private boolean htmlContent;

  /**
   * JSON parser constructor
   */
  @SuppressWarnings( "unused" )
  private ReaStepContentRequestData()
  {
    // required for parser
  }

  /**
   * Constructor of the requestData object
   * 
   * @param ticketId the ticketId the reaSteps refers to
   * @param reaStepId the id of the reastep to parse
   */
  public ReaStepContentRequestData( int ticketId, int reaStepId )
  {
    this.ticketId = ticketId;
    this.reaStepId = reaStepId;
  }

  /**
   * returns the id of the ticket the reastep belongs to
   * 
   * @return the ticketId
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * returns the ReaStepId that should be processed
   * 
   * @return the id of the ReaStep
   */
  public int getReaStepId()
  {
    return reaStepId;
  }

  /**
   * returns true if the content should be request as html
   * 
   * @return true if the content should be request as html
   */
  public boolean isHtmlContent()
  {
    return htmlContent;
  }

}
