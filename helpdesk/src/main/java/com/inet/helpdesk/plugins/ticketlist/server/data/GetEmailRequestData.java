package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Define the json request to get emails
 *
 */
@JsonData
public class GetEmailRequestData
{

  private String searchTerm;

  /**
   * targetSize and currentSize default to 0 when omitted.
   */
  private int targetSize;

  private int currentSize;

  /**
   * Returned as responseNumber in GetEmailResponseData so the client can check that responses
   * arrive in order.
   */
  private int requestNumber;

  private String searchID;

  private String customvalue;

  /**
   * @return searchID
   */
  public String getSearchID()
  {
    return searchID;
  }

  /**
   * @return requestNumber
   */
  public int getRequestNumber()
  {
    return requestNumber;
  }

  /**
   * @return targetSize
   */
  public int getTargetSize()
  {
    return targetSize;
  }

  /**
   * @return currentSize
   */
  public int getCurrentSize()
  {
    return currentSize;
  }

  /**
   * @return searchTerm
   */
  public String getSearchTerm()
  {
    return searchTerm;
  }

  /**
   * @return the customvalue of this request
   */
  public String getCustomvalue()
  {
    return customvalue;
  }
}
