package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.general.Sorting;

/**
 * The data for tickets
 */
public class TicketRequestData extends AbstractRequestData
{

  /**
   * The defaults of -1, 100, 1 and 5 apply only with the no-argument constructor, and the full
   * constructor overwrites all of them.
   */
  private int lastTicketId = -1;
  private Sorting sorting;
  private int numberOfTickets = 100;
  private int firstGroupType = 1;
  /**
   * The group ids are strings, while the group types are ints. The ids default to null.
   */
  private String firstGroupTypeId;
  private int secondGroupType = 5;
  private String secondGroupTypeId;

  /**
   * These default to null, 0 and false.
   */
  private String searchQuery;
  private int searchId;
  private boolean restartSearch;

  public TicketRequestData()
  {
  }

  /**
   * Create a new instance
   *
   * @param lastTicketId the ticket id of the last ticket
   * @param sorting the sorting of the tickets queue
   * @param numberOfTickets the number of tickets
   * @param firstGroupType type of the first group
   * @param firstGroupTypeId id of the first group
   * @param secondGroupType type of the second group
   * @param secondGroupTypeId id of the second group
   * @param searchQuery the search query
   * @param searchId the id of the last search
   * @param restartSearch true if a new search should be started
   */
  public TicketRequestData( int lastTicketId, Sorting sorting, int numberOfTickets, int firstGroupType,
                            String firstGroupTypeId, int secondGroupType, String secondGroupTypeId,
                            String searchQuery, int searchId, boolean restartSearch )
  {
    // Every value is stored as given. Nothing checks numberOfTickets, so 0 or a negative number
    // passes through.
    this.lastTicketId = lastTicketId;

    this.sorting = sorting;
    this.numberOfTickets = numberOfTickets;
    this.firstGroupType = firstGroupType;
    this.firstGroupTypeId = firstGroupTypeId;
    this.secondGroupType = secondGroupType;
    this.secondGroupTypeId = secondGroupTypeId;

    this.searchQuery = searchQuery;
    this.searchId = searchId;
    this.restartSearch = restartSearch;
  }

  /**
   *
   * @return last ticket-id
   */
  public int getLastTicketId()
  {
    return lastTicketId;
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
   * @return the id of the first group
   */
  public String getFirstGroupTypeId()
  {
    return firstGroupTypeId;
  }

  /**
   * @return the id of the second group
   */
  public String getSecondGroupTypeId()
  {
    return secondGroupTypeId;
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
   * @return the first group type
   */
  public int getFirstGroupType()
  {
    return firstGroupType;
  }

  /**
   * @return the second group type
   */
  public int getSecondGroupType()
  {
    return secondGroupType;
  }
}
