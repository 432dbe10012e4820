package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class TicketLink
{

  /**
   * The type of the link from the passive ticket.
   */
  public enum LinkType
  {
    /**
     * Each type describes the passive ticket's side of the link. Bundle and ITIL links have a
     * master and a slave type, while free links have a single type.
     */
    bundlemaster, bundleslave, freelink, itilmaster, itilslave
  }

  /**
   * The link group of the link entry.
   */
  public enum LinkGroup
  {
    /**
     * Has fewer values than LinkType: bundle has no master/slave split and free has no direction,
     * while the ITIL groups keep both sides.
     */
    bundle, free, itilslave, itilmaster
  }

  private LinkGroup linkGroup;

  private LinkType linkType;

  /**
   * The id of the other ticket, not the current ticket.
   */
  private int ticketId;

  private boolean bidirectional;

  /**
   * The symbol of the link.
   */
  private String iconValue;

  /**
   * The text line of the link.
   */
  private String textLine;

  /**
   * Action codes as integers, stored by reference.
   */
  private List<Integer> availableActions;

  /**
   * Create a new TicketLink object for the passive ticket.
   *
   * @param linkGroup the group of the link
   * @param linkType the type of the link
   * @param ticketId the ticket id
   * @param bidirectional true, if the link works from the other side too
   * @param iconValue the value of the glyphicon
   * @param textLine the text of the line
   * @param availableActions a list of all actions the active ticket is allowed to perform on the passive  ticket.
   */
  public TicketLink( LinkGroup linkGroup,
                     LinkType linkType,
                     int ticketId,
                     boolean bidirectional,
                     String iconValue,
                     String textLine,
                     List<Integer> availableActions )
  {
    this.linkGroup = linkGroup;
    this.linkType = linkType;
    this.ticketId = ticketId;
    this.bidirectional = bidirectional;
    this.iconValue = iconValue;
    this.textLine = textLine;
    this.availableActions = availableActions;
  }

}
