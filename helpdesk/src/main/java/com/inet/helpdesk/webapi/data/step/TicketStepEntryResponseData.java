package com.inet.helpdesk.webapi.data.step;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Basic response data for a ticket reaction step
 */
@JsonData
@Schema(description = "Basic response data for a ticket reaction step")
public class TicketStepEntryResponseData
{

  @Schema(description = "The unique identifier of the reaction step")
  private int id;

  @Schema(description = "The identifier of the action that was performed")
  private int actionID;

  @Schema(description = "The GUID of the user who performed the action")
  private GUID userGUID;

  @Schema(description = "The timestamp when the reaction step was last modified")
  private long lastModified;

  /**
   * Null unless the step belongs to another ticket; with JsonExcludeNull the key is then omitted
   * from the JSON.
   */
  @JsonExcludeNull
  @Schema(description = "The ID of the secondary ticket this step originally belongs to. "
                        + "Only present if this step comes from a bundled secondary ticket "
                        + "(i.e., when viewing a primary ticket with merged steps).")
  private Integer secondaryTicketId;

  protected TicketStepEntryResponseData()
  {
  }

  /**
   * @param reaStepVO the ticket reaction step value object
   * @param currentTicketId the id of the ticket the step is returned as part of, or the same as
   *          {@link ReaStepVO#getOrgBunID()}. Used to detect bundled secondary-ticket steps for
   *          {@code secondaryTicketId}.
   */
  public TicketStepEntryResponseData( ReaStepVO reaStepVO, int currentTicketId )
  {
    id = reaStepVO.getID();
    actionID = reaStepVO.getActionID();
    userGUID = reaStepVO.getUserID();
    // lastModified is taken from the end date of the step.
    lastModified = reaStepVO.getEndDate();

    int orgBunID = reaStepVO.getOrgBunID();
    // A currentTicketId of 0 or less turns detection off. For example, current ticket 10 and
    // orgBunID 12 gives secondaryTicketId 12, while orgBunID 10 leaves it null.
    if( currentTicketId > 0 && orgBunID != currentTicketId )
    {
      // this is not part of the requested ticket, but a merged ticket. Inform the user about that.
      secondaryTicketId = orgBunID;
    }

  }

  /**
   * Creates basic ticket step response data objects
   *
   * @param reaStepsForTicket the ticket reaction step value objects
   * @param currentTicketId the id of the ticket the steps are returned as part of
   * @return list of TicketStepEntryResponseData instances
   */
  public static List<@Nonnull TicketStepEntryResponseData> from( List<ReaStepVO> reaStepsForTicket, int currentTicketId )
  {
    // Every step is mapped against the same ticket ID, so each one is checked for merged origin on
    // its own.
    return reaStepsForTicket.stream().map( r -> new TicketStepEntryResponseData( r, currentTicketId ) ).collect( Collectors.toList() );

  }

}
