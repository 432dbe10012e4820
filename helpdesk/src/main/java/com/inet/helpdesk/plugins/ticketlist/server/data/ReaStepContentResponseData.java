package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * The data class for ReaStep Content responses
 */
@JsonData
public class ReaStepContentResponseData
{
  /**
   * Stored as content but read through getReaStepContent.
   */
  private String content;

  /**
   * JSON parser constructor
   */
  @SuppressWarnings( "unused" )
  private ReaStepContentResponseData()
  {
    // required for parser
  }

  /**
   * Constructor of the responseData object
   * 
   * @param reaStepContent the content of the reastep
   */
  public ReaStepContentResponseData( String reaStepContent )
  {
    this.content = reaStepContent;
  }

  /**
   * returns the ReaStep content
   * 
   * @return the ReaStep content
   */
  public String getReaStepContent()
  {
    return this.content;
  }

}
