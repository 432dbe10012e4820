package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Data class from the client with the data needed to delete an attachment
 *
 */
@JsonData
public class DeleteAttachmentRequestData
{

  private String fileName;
  /**
   * ownerId and stepId are boxed, so either may be null when the client does not send it.
   */
  private Integer ownerId;
  private Integer stepId;

  /**
   * @return the stepId
   */
  public Integer getStepId()
  {
    return stepId;
  }

  /**
   * @return the ownerId
   */
  public Integer getOwnerId()
  {
    return ownerId;
  }

  /**
   * @return the fileName
   */
  public String getFileName()
  {
    return fileName;
  }

}
