/*
 * Reply to a quick ticket action validation, holding two flags set once through the constructor:
 * whether reactivation is required and whether authorization is required.
 */
package com.inet.helpdesk.plugins.quickticket.client.ticketlist.data;

import com.inet.annotations.JsonData;

/**
 * Response with status boolean
 */
@JsonData
public class ValidateQuickTicketActionResponse
{

  private boolean reactivationRequired;

  private boolean authorizationRequired;

  /**
   * @param reactivationRequired
   * @param authorizationRequired
   */
  public ValidateQuickTicketActionResponse( boolean reactivationRequired, boolean authorizationRequired )
  {
    super();
    this.reactivationRequired = reactivationRequired;
    this.authorizationRequired = authorizationRequired;
  }

}
