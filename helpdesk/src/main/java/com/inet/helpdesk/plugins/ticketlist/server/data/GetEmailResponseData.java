package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.EmailUser;

import java.util.List;

/**
 * Define the json response for a MailRequest
 *
 */
@JsonData
public class GetEmailResponseData
{
  private List<EmailUser> user;

  private int totalCount;

  /**
   * Should equal the requestNumber of the triggering request; a mismatch lets the client detect
   * responses out of order.
   */
  private int responseNumber;

  /**
   * Creates a new GetEmailResponseData. The responseNumber is used to validate its order in a chain of responses.
   * 
   * @param user the suggestions
   * @param totalCount the total count
   * @param responseNumber the response number should be identical to the request number when a user input triggered the
   *            question.
   */
  public GetEmailResponseData( List<EmailUser> user, int totalCount, int responseNumber )
  {
    // Stored as given, not copied.
    this.user = user;
    this.totalCount = totalCount;
    this.responseNumber = responseNumber;
  }
}
