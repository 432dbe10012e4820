package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Define the json response for get annotation
 *
 */
@JsonData
public class GetAnnotationResponse
{
  /**
   * Stored as given; the constructor does not check for null.
   */
  private String annotation;

  /**
   * Creates the response with the annotation for the requested ticket
   * 
   * @param annotation the content
   */
  public GetAnnotationResponse( String annotation )
  {
    this.annotation = annotation;
  }

}
