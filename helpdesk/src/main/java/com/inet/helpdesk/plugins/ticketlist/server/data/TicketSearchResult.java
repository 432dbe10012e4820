package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.UserIdentifier;

/**
 * One search result of fulltext search in tickets.
 */
@JsonData
public class TicketSearchResult
{
  private String description;

  /**
   * Several results may share one reaStepID, since matchID can name a finer part of that step.
   */
  private int reaStepID;

  private String matchID;

  private UserIdentifier userIdentifier;

  private ActionDescription actionDecr;

  /**
   * timestamp is a primitive long, so every result carries a value and it cannot be null.
   */
  private long timestamp;

  /**
   * @param matchID the ID of the step/content that was matched, for granularity
   * @param reaStepID the ID of the read step the matched step belongs to
   * @param description a description that states what was matched (e.g. subject/property-name, step)
   * @param userIdentifier the ID of the user, the step is associated with
   * @param actionDecr the action, describing the purpose of the steps reaction
   * @param timestamp the timestamp under which the step is presented
   */
  public TicketSearchResult( String matchID, int reaStepID, String description, UserIdentifier userIdentifier,
                             ActionDescription actionDecr, long timestamp )
  {
    super();
    this.matchID = matchID;
    this.reaStepID = reaStepID;
    this.description = description;
    this.userIdentifier = userIdentifier;
    this.actionDecr = actionDecr;
    this.timestamp = timestamp;
  }

}
