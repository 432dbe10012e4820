package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Define the json response for a bundle request on multiple tickets
 *
 */
@JsonData
public class BundleSelectedTicketsResponseData
{
  /**
   * No getters: the fields exist only to be serialized to the client.
   */
  private boolean permissiontobundle;

  /**
   * The constructor accepts a null message without checking.
   */
  private String errorMessage;

  /**
   * Constructor for BundleSelectedTicketsResponseData
   * 
   * @param permissiontobundle if the tickets may be bundled
   * @param errorMessage the error message
   */
  public BundleSelectedTicketsResponseData( boolean permissiontobundle, String errorMessage )
  {
    this.permissiontobundle = permissiontobundle;
    this.errorMessage = errorMessage;
  }

}
