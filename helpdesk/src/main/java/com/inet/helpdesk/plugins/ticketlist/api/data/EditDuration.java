package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;

/**
 * Contains the desired duration for editing.
 */
@JsonData
public class EditDuration
{
  private String value;

  private String endDate;

  private boolean allowsCustomEndDate;

  @SuppressWarnings("unused")
  private EditDuration()
  {
    // needed for json output
  }

  public EditDuration( String duration, String endDate, boolean allowsCustomEndDate )
  {
    this.value = duration;
    this.endDate = endDate;
    this.allowsCustomEndDate = allowsCustomEndDate;
  }

  /**
   * @return the value
   */
  public String getValue()
  {
    return value;
  }

  /**
   * @return the endDate
   */
  public String getEndDate()
  {
    return endDate;
  }
}
