package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Defines a Sorting of a list
 */
@JsonData
public class Sorting
{

  /**
   * The private no-argument constructor leaves columnKey null and ascending false.
   */
  private String columnKey;

  private boolean ascending;

  /**
   * Create a new instance
   */
  private Sorting()
  {
  }

  /**
   * Create a new ticket list sorting.
   * 
   * @param columnKey to sort by
   * @param ascending the sort direction.
   */
  public Sorting( String columnKey, boolean ascending )
  {
    super();
    this.columnKey = columnKey;
    this.ascending = ascending;
  }

  /**
   * @return the columnKey
   */
  public String getColumnKey()
  {
    return columnKey;
  }

  /**
   * Get the sort direction
   * 
   * @return the ascending
   */
  public boolean isAscending()
  {
    return ascending;
  }

  /**
   * Update this object
   * @param p the sorting to take the values from
   */
  public void merge( Sorting p )
  {
    // p must not be null, because there is no null check here, unlike PreviewSettings.merge.
    this.ascending = p.ascending;
    this.columnKey = p.columnKey;
  }

}
