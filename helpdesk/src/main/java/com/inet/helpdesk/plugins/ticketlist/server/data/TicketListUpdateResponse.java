package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketview.TicketListUpdateEvent;
import com.inet.lib.util.StringFunctions;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The JSON object send from the server back if a ticket changes, or set of changes should be shown on the
 * UI.
 *
 */
@JsonData
public class TicketListUpdateResponse
{
  /**
   * Server-to-client change set built from a TicketListUpdateEvent: removal and insertion offsets,
   * changed entries, sort groups and counts.
   */
  private String viewId;

  private int removeOffset;

  private int lengthRemoved;

  private int insertOffset;

  private List<Integer> insertTickets;

  private Set<TicketListEntry> changedTickets;

  private Map<Integer, String> sortGroupKeys;

  private Map<String, SortGroup> sortGroups;

  private int totalSearchCount;

  private boolean limitExceeded;

  private int windowSize;

  private Map<String, Integer> kanbanColumnTicketCounts;

  private Map<String, Integer> kanbanColumnUnreadCounts;

  /**
   * Create a new response from the given update event. The total search count is -1 if there is no search phrase.
   * 
   * @param evt the update event
   * @param changedTickets the changed ticket entries
   * @param sortGroups the sort groups
   */
  public TicketListUpdateResponse( TicketListUpdateEvent evt,
                                   Set<TicketListEntry> changedTickets,
                                   Map<String, SortGroup> sortGroups )
  {
    // Every value except changedTickets, sortGroups and totalSearchCount comes straight from the
    // event; the collections are shared, not copied.
    this.viewId = evt.viewId;
    this.removeOffset = evt.removeOffset;
    this.lengthRemoved = evt.lengthRemoved;
    this.insertOffset = evt.insertOffset;
    this.insertTickets = evt.insertTickets;
    this.changedTickets = changedTickets;
    this.sortGroupKeys = evt.sortGroupKeys;
    this.sortGroups = sortGroups;
    // -1 tells the client there is no search phrase; otherwise the event's count is passed on.
    // Example: an empty phrase with 12 matches still sends -1.
    this.totalSearchCount = StringFunctions.isEmpty( evt.state.getSearchPhrase() ) ? -1 : evt.totalSearchCount;
    this.limitExceeded = evt.limitExceeded;
    this.windowSize = evt.windowSize;
    this.kanbanColumnTicketCounts = evt.kanbanColumnTicketCounts;
    this.kanbanColumnUnreadCounts = evt.kanbanColumnUnreadCounts;
  }

}
