package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Container for the default values, flag and tickets to get all relevant data json wise
 *
 */
@JsonData
public class GetEditActionFieldsData
{
  /**
   * Spelled clientId here but clientID in the sibling request classes; keep the spelling in sync
   * with the client.
   */
  private String clientId;

  private String actionId;

  private List<Integer> ticketIds;

  /**
   * Boxed and null when the request names no step.
   */
  private Integer stepId;

  private String flag;

  /**
   * Returns clientId
   * 
   * @return id
   */
  public String getClientId()
  {
    return clientId;
  }

  /**
   * Returns actionId
   * 
   * @return id
   */
  public String getActionId()
  {
    return actionId;
  }

  /**
   * Returns ticketIds
   * 
   * @return ids
   */
  public List<Integer> getTicketIds()
  {
    return ticketIds;
  }

  /**
   * Returns stepId
   * 
   * @return id
   */
  public Integer getStepId()
  {
    return stepId;
  }

  /**
   * Returns flag
   * 
   * @return flag
   */
  public String getFlag()
  {
    return flag;
  }

}
