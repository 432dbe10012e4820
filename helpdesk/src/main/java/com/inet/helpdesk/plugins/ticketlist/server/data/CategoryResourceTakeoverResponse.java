package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.id.GUID;

/**
 * Define the json response for a category change, where a resource change is possible
 *
 */
@JsonData
public class CategoryResourceTakeoverResponse
{
  /**
   * resourceOption is what the client applies if the user accepts the takeOver question;
   * currentResourceId is the resource selected before the change.
   */
  private SelectOption resourceOption;

  private GUID currentResourceId;

  private String takeOver;

  /**
   * @param resourceOption the option to use if the takeover should be used
   * @param currentResourceId the currently selected resource
   * @param takeOver the question to ask the user
   */
  public CategoryResourceTakeoverResponse( SelectOption resourceOption, GUID currentResourceId, String takeOver )
  {
    this.resourceOption = resourceOption;
    this.currentResourceId = currentResourceId;
    this.takeOver = takeOver;
  }
}
