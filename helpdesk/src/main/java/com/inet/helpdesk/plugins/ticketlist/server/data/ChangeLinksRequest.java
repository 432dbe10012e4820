package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Define the json request to change links
 *
 */
@JsonData
public class ChangeLinksRequest
{
  /**
   * All flags default to false when the client omits them.
   */
  private boolean unlink;

  private boolean bidirectional;

  private boolean switchDirection;

  private int currentTicketId;

  /**
   * One current ticket is paired with a list of opponent tickets; the list stays null if omitted.
   */
  private List<Integer> opponentTicketIds;

  private boolean itil;

  /**
   * @return unlink
   */
  public boolean isUnlink()
  {
    return unlink;
  }

  /**
   * @return bidirectional
   */
  public boolean isBidirectional()
  {
    return bidirectional;
  }

  /**
   * @return switchDirection
   */
  public boolean isSwitchDirection()
  {
    return switchDirection;
  }

  /**
   * @return currentTicketId
   */
  public int getCurrentTicketId()
  {
    return currentTicketId;
  }

  /**
   * @return opponentTicketIds
   */
  public List<Integer> getOpponentTicketIds()
  {
    return opponentTicketIds;
  }

  /**
   * @return itil only links
   */
  public boolean isItil()
  {
    return itil;
  }
}
