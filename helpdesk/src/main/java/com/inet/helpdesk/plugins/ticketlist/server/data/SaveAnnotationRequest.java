package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Json representation of an annotation
 */
@JsonData
public class SaveAnnotationRequest
{
  /**
   * There is no setter or constructor for this field, so a value that is not sent stays 0.
   */
  private int ticketId;

  private String annotation;

  private String clientID;

  /**
   * Get the id of the ticket
   * 
   * @return the id of the annotated ticket
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * Get the new annotation HTML text
   * 
   * @return the text
   */
  public String getAnnotation()
  {
    return annotation;
  }

  /**
   * Get the transfer ID
   * @return the id used for communication. To reference the request for response
   */
  public String getClientID()
  {
    // Only a correlation value, used to match the response to this request.
    return clientID;
  }
  
}
