package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Request information for scroll in Preview panel 
 */
@JsonData
public class TicketPreviewTextData
{
  /**
   * ticketID is boxed and may be null. lastText is a primitive and reads as false when not filled
   * in.
   */
  private Integer ticketID;
  
  private boolean lastText;
  
  /**
   * 
   * @return TicketID, which provides additional information, 
   * for example: language of last text step
   */
  public Integer getTicketID()
  {
    return ticketID;
  }
  
  /**
   * 
   * @return boolean representing to what are we scrolling 
   * starting or ending of preview text
   */
  public boolean isLastText()
  {
    return lastText;
  }
    
}
