package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Define the json request to retrieve the possible takeover resources for a category change
 *
 */
@JsonData
public class CategoryResourceTakeoverRequest
{
  private int categoryId;

  private List<Integer> ticketIds;

  /**
   * Instances come only from JSON deserialization through this private constructor; categoryId
   * stays 0 when not sent.
   */
  @SuppressWarnings("unused")
  private CategoryResourceTakeoverRequest()
  {
  }//hidden for json

  /**
   * @return categoryId
   */
  public int getCategoryId()
  {
    return categoryId;
  }

  /**
   * @return ticketIds
   */
  public @Nonnull List<Integer> getTicketIds()
  {
    return ticketIds;
  }

}
