package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.general.Sorting;

/**
 * The data to synchronize a ticket list view
 */
public class TicketListViewSyncRequestData extends AbstractRequestData
{

  /**
   * the view, its sorting and the number of tickets
   */
  private String ticketViewId;
  private Sorting sorting;
  /**
   * Defaults to 100. There is no public constructor or setter here, so other values must be filled
   * in some other way.
   */
  private int numberOfTickets = 100;

  /**
   * infos for searching
   */
  private String searchQuery;
  private int searchId;

  /**
   * These are parallel arrays, where entry i of the versions belongs to entry i of the IDs. For
   * example, IDs {7, 9} with versions {3, 1} means ticket 9 is known at version 1. Nothing here
   * checks that they are non-null or equal in length.
   */
  private int[] knownTicketIDs;
  private int[] knownTicketVersions;

  private boolean restartSearch;

  /**
   * This is the only constructor.
   */
  private TicketListViewSyncRequestData()
  {
  }

  /**
   * @return the ticketView id
   */
  public String getTicketViewId()
  {
    return ticketViewId;
  }

  /**
   * @return the sorting
   */
  public Sorting getSorting()
  {
    return sorting;
  }

  /**
   * @return the numberOfTickets
   */
  public int getNumberOfTickets()
  {
    return numberOfTickets;
  }

  /**
   * @return the searchQuery
   */
  public String getSearchQuery()
  {
    return searchQuery;
  }

  /**
   * @return the searchId
   */
  public int getSearchId()
  {
    return searchId;
  }

  /**
   * @return the restartSearch
   */
  public boolean isRestartSearch()
  {
    return restartSearch;
  }

  /**
   * Return the ticket IDs which the client currently knows, in the same order as the corresponding
   * {@link #getKnownTicketVersions() getKnownTicketVersions} array.
   *
   * @return The IDs of the tickets the client knows of
   */
  public int[] getKnownTicketIDs()
  {
    return knownTicketIDs;
  }

  /**
   * Return the ticket versions which the client currently knows, in the same order as the corresponding
   * {@link #getKnownTicketIDs() getKnownTicketIDs} array.
   *
   * @return The version numbers of the tickets the client knows of
   */
  public int[] getKnownTicketVersions()
  {
    return knownTicketVersions;
  }
}
