package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Data class for previews of existing tickets
 */
@JsonData
public class PreviewRequestData
{

  /**
   * ticketId becomes 0 and previewLastStep false when the client leaves them out.
   */
  private int ticketId;

  private boolean previewLastStep;

  /**
   * @return {@link #ticketId}
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * @param ticketId {@link #ticketId}
   */
  public void setTicketId( int ticketId )
  {
    this.ticketId = ticketId;
  }

  /**
   * @return {@link #previewLastStep}
   */
  public boolean isPreviewLastStep()
  {
    return previewLastStep;
  }

  /**
   * @param previewLastStep {@link #previewLastStep}
   */
  public void setPreviewLastStep( boolean previewLastStep )
  {
    this.previewLastStep = previewLastStep;
  }

}
