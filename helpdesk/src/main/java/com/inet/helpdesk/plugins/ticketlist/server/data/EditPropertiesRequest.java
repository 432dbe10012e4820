package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;

/**
 * Define the json request to directly gather the additional properties required to edit on the selected tickets
 *
 */
@JsonData
public class EditPropertiesRequest
{

  /**
   * One request may cover several tickets; ownerId and clientID stay null when omitted. Only JSON
   * deserialization creates instances, through the private constructor.
   */
  private List<Integer> ticketIds;

  private GUID ownerId;

  private String clientID;

  /**
   * Constructor for hidden use by json
   */
  @SuppressWarnings("unused")
  private EditPropertiesRequest()
  {
  }//hidden for json

  /**
   * @return ticketIds
   */
  public List<Integer> getTicketIds()
  {
    return ticketIds;
  }

  /**
   * @return ownerId
   */
  public GUID getOwnerId()
  {
    return ownerId;
  }

  /**
   * Returns clientID
   * 
   * @return id
   */
  public String getClientID()
  {
    return clientID;
  }
}
