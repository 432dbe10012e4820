package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

@JsonData
public class DeleteTicketProcessResponse
{

  /**
   * Null when no reason is given; otherwise the text is shown to the user.
   */
  private String hint;

  /**
   * A special info for the user, why it cannot be deleted.
   * 
   * @param hint optional text to give the reason
   */
  public DeleteTicketProcessResponse( @Nullable String hint )
  {
    this.hint = hint;
  }

}
