package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * A JSON object to perform modifications like changing the search term or resizing viewport
 */
@JsonData
public class TicketListUpdateData
{
  private String viewId;

  private String phrase;

  /**
   * An int, so it is 0 when not sent.
   */
  private int windowSize;

  private String sortedColumn;

  /**
   * False when not sent, which means descending.
   */
  private boolean sortedAscending;

  private Map<String, Integer> kanbanColumnWindowSizes;

  /**
   * @return the viewId
   */
  public String getViewId()
  {
    return viewId;
  }

  /**
   * @return the phrase
   */
  public String getPhrase()
  {
    return phrase;
  }

  /**
   * @return the windowSize
   */
  public int getWindowSize()
  {
    return windowSize;
  }

  /**
   * @return the sortedColumn
   */
  public String getSortedColumn()
  {
    return sortedColumn;
  }

  /**
   * @return the sortedAscending
   */
  public boolean isSortedAscending()
  {
    return sortedAscending;
  }

  /**
   * @return the new windows sizes for each kanban column
   */
  public Map<String, Integer> getKanbanColumnWindowSizes()
  {
    // Sizes keyed by column as strings; may be null.
    return kanbanColumnWindowSizes;
  }

}
